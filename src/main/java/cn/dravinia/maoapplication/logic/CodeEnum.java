package cn.dravinia.maoapplication.logic;

/**
 * Error codes returned by the server.
 */
public enum CodeEnum {
    /**
     * Success.
     */
    CODE_0(0),
    /**
     * The token has expired.
     */
    CODE_3(3),
    /**
     * The phone number is already registered.
     */
    CODE_1001(1001),
    /**
     * Unknown error.
     */
    CODE_9999(9999);

    /**
     * The server's numeric code. The constant names mirror it, e.g. CODE_1001 holds 1001.
     */
    private final int code;

    CodeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
