/*
 * Stand-in for com.androidnetworking.error.ANError of the android-networking library (not served by
 * any registry reachable here). Written from this app's callers.
 */
package com.androidnetworking.error;

/**
 * A failed request. errorCode is the HTTP status (0 when no response came), errorBody the body the
 * server sent with an error status (or the body that could not be parsed), errorDetail one of
 * CONNECTION_ERROR, RESPONSE_FROM_SERVER_ERROR, PARSE_ERROR.
 */
public class ANError extends Exception {

    public static final String CONNECTION_ERROR = "connectionError";
    public static final String RESPONSE_FROM_SERVER_ERROR = "responseFromServerError";
    public static final String PARSE_ERROR = "parseError";

    private final int errorCode;
    private final String errorBody;
    private final String errorDetail;

    /** No usable response: the connection failed or broke. */
    public ANError(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
        this.errorCode = 0;
        this.errorBody = null;
        this.errorDetail = CONNECTION_ERROR;
    }

    public ANError(int errorCode, String errorBody, String errorDetail, Throwable cause) {
        super(errorDetail + " (" + errorCode + ")", cause);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
        this.errorDetail = errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
