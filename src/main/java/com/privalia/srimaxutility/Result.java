package com.privalia.srimaxutility;

/**
 * Outcome of an operation: a Success carrying its data, or an Error carrying the exception.
 * getData() returns the success value, or the exception for an Error, so callers can read either
 * through one accessor.
 */
public abstract class Result {

    public boolean isSuccess() {
        return this instanceof Success;
    }

    public boolean isError() {
        return this instanceof Error;
    }

    public abstract Object getData();

    public Error castToError() {
        return (Error) this;
    }

    public static class Success<T> extends Result {
        private final T data;

        public Success() {
            this(null);
        }

        public Success(T data) {
            this.data = data;
        }

        @Override
        public T getData() {
            return data;
        }
    }

    public static class Error extends Result {
        private final Exception error;

        public Error(Exception error) {
            this.error = error;
        }

        public Exception getError() {
            return error;
        }

        public Exception getException() {
            return error;
        }

        @Override
        public Exception getData() {
            return error;
        }
    }
}
