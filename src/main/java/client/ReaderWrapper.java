/*
 * Wraps a Reader so that the bulk read retries after socket read timeouts and turns end of stream
 * into an IOException. The static forcestop flag, shared by every instance, makes the next timeout
 * fail instead of retrying. The other methods pass straight through without this handling.
 */
package client;

import java.io.IOException;
import java.io.Reader;
import java.net.SocketTimeoutException;

public class ReaderWrapper extends Reader {
    /**
     * Because it is static, setting it affects all wrappers at once, and it is checked only after
     * a timeout.
     */
    public static boolean forcestop = false;
    private int count;

    private Reader wrappedReader;

    public ReaderWrapper(Reader reader) {
        wrappedReader = reader;
    }
    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {

        // Retry on socket timeouts unless a stop has been forced
        while (true) {
            try {
                count = wrappedReader.read(cbuf,off,len);
                // Reporting end of stream as an exception means callers such as the reader loop
                // never get -1 from this method.
                if(count == -1)
                    throw new IOException();

                return count;

            } catch (SocketTimeoutException e) {
                if(forcestop)
                    throw new IOException();
            }
        }
    }

    public void close() throws IOException {
        wrappedReader.close();
    }

    @Override
    public int read() throws IOException {
        return wrappedReader.read();
    }

    @Override
    public int read(char[] cbuf) throws IOException {
        return wrappedReader.read(cbuf);
    }

    @Override
    public long skip(long n) throws IOException {
        return wrappedReader.skip(n);
    }

    @Override
    public boolean ready() throws IOException {
        return wrappedReader.ready();
    }

    @Override
    public boolean markSupported() {
        return wrappedReader.markSupported();
    }

    @Override
    public void mark(int readAheadLimit) throws IOException {
        wrappedReader.mark(readAheadLimit);
    }

    @Override
    public void reset() throws IOException {
        wrappedReader.reset();
    }
}
