package cn.dravinia.maoapplication;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import server.TestServer;

/**
 * Runs the app under Robolectric against the replacement server, which it starts before any test
 * class loads. The server's classes stay outside the sandbox, so every test shares the one server.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // The shared server starts here, before Robolectric loads the test class into its sandbox.
        TestServer.get();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Classes under "server." come from the outer class loader rather than a fresh sandbox
        // copy. Their static state, the one running server, is therefore the same for every test
        // class.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("server.")
                .build();
    }
}
