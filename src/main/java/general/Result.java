package general;

/**
 * Outcome of a request: a Success with its data, or an Error with its exception. Either may carry
 * additional data beside it (a decoded picture, a list of thumbnails, a file key).
 */
public abstract class Result<T> {
    private Object additionalData = null;

    public boolean isSuccess() {
        return this instanceof Success;
    }

    public boolean isError() {
        return this instanceof Error;
    }

    /** The success value, or the exception of an Error. */
    public abstract Object getData();

    public void setAdditionalData(Object additionalData) {
        this.additionalData = additionalData;
    }

    public Object getAdditionalData() {
        return additionalData;
    }

    public static class Success<T> extends Result<T> {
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

        @Override
        public String toString() {
            return String.valueOf(data);
        }
    }

    public static class Error extends Result {
        private final Exception error;

        public Error(Exception error) {
            this.error = error;
        }

        @Override
        public Exception getData() {
            return error;
        }

        /** The message of the exception, for showing to the user. */
        @Override
        public String toString() {
            return error.getMessage() != null ? error.getMessage() : error.toString();
        }
    }
}
