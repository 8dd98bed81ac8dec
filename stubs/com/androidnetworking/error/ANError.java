/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves: the error a
 * request reports, with a short detail naming its kind.
 */
package com.androidnetworking.error;

public class ANError extends Exception {
    public static final String CONNECTION_ERROR = "connectionError";
    public static final String PARSE_ERROR = "parseError";

    private final String errorDetail;

    public ANError(String errorDetail, Throwable cause) {
        super(errorDetail, cause);
        this.errorDetail = errorDetail;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
