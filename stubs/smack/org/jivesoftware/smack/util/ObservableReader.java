// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * The connection's reader over the socket. The socket has a short read timeout; while waiting
 * the reader checks {@link #forceStop}: the app sets it when the device loses its network, and
 * the read then fails so the connection is closed on error at once instead of hanging.
 */
public class ObservableReader extends Reader {
    public static volatile boolean forceStop = false;

    private final Reader wrapped;
    private volatile boolean closed;

    public ObservableReader(InputStream socketIn) {
        InputStream guarded = new FilterInputStream(socketIn) {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                int n = read(one, 0, 1);
                return n < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (true) {
                    if (forceStop) throw new IOException("Reading stopped: no network");
                    if (closed) return -1;
                    try {
                        return super.read(b, off, len);
                    } catch (SocketTimeoutException e) {
                        // check the flags again
                    }
                }
            }
        };
        wrapped = new InputStreamReader(guarded, StandardCharsets.UTF_8);
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        return wrapped.read(cbuf, off, len);
    }

    @Override
    public void close() throws IOException {
        closed = true;
        wrapped.close();
    }
}
