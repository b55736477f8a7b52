package server;

/**
 * Starts one replacement server per test JVM on a free port, and points the app at it through
 * the "server.url" and "update.url" properties before the app's classes load.
 */
public final class TestServer {
    private static ReplacementServer server;

    public static synchronized ReplacementServer get() {
        if (server == null) {
            // Port 0 lets the system pick a free port.
            server = ReplacementServer.start(0);
            // The properties are set only once; later calls return the same server.
            System.setProperty("server.url", server.url());
            System.setProperty("update.url", server.url() + "/apps/latest/app");
        }
        return server;
    }
}
