/*
 * Stand-in for com.androidnetworking.common.ANResponse of the android-networking library (not
 * served by any registry reachable here). Written from this app's callers.
 */
package com.androidnetworking.common;

import com.androidnetworking.error.ANError;

/** The outcome of a synchronous request: a result of type T, or an error. */
public class ANResponse<T> {

    private final T result;
    private final ANError error;

    public ANResponse(T result) {
        this.result = result;
        this.error = null;
    }

    public ANResponse(ANError error) {
        this.result = null;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public T getResult() {
        return result;
    }

    public ANError getError() {
        return error;
    }
}
