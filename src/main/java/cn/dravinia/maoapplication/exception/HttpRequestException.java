/*
 * Checked exception carrying a numeric error code and a message; getMessage() returns that stored
 * message, which callers copy into their models.
 */
package cn.dravinia.maoapplication.exception;

public class HttpRequestException extends Exception {
    private int mErrorCode;
    private String mMessage;

    public HttpRequestException(int code, String message) {
        mErrorCode = code;
        mMessage = message;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
