/*
 * Stand-in for com.androidnetworking.common.ANRequest of the android-networking library (not
 * served by any registry reachable here). Written from this app's callers: the builders they use,
 * the synchronous executeFor* calls and the asynchronous getAsJSONObject, all done with
 * java.net.HttpURLConnection.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One HTTP request, made by a builder; run it with an executeFor* call or getAsJSONObject. */
public class ANRequest {

    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    /** Runs asynchronous requests that were given no executor. */
    private static final ExecutorService DEFAULT_EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ANRequest");
        t.setDaemon(true);
        return t;
    });

    private final String method;
    private final String url;
    private final Map<String, String> queryParameters;
    private final Map<String, String> headers;
    private final Executor executor;
    private final JSONObject jsonBody;
    private final Map<String, String> bodyParameters;
    private final Map<String, String> multipartParameters;
    private final Map<String, File> multipartFiles;
    private final File downloadFile;

    private ANRequest(RequestBuilder<?> b, String method) {
        this.method = method;
        this.url = b.url;
        this.queryParameters = b.queryParameters;
        this.headers = b.headers;
        this.executor = b.executor;
        this.jsonBody = b instanceof PostRequestBuilder ? ((PostRequestBuilder) b).jsonBody : null;
        this.bodyParameters = b instanceof PostRequestBuilder ? ((PostRequestBuilder) b).bodyParameters : null;
        this.multipartParameters = b instanceof MultiPartBuilder ? ((MultiPartBuilder) b).parameters : null;
        this.multipartFiles = b instanceof MultiPartBuilder ? ((MultiPartBuilder) b).files : null;
        this.downloadFile = b instanceof DownloadBuilder
                ? new File(((DownloadBuilder) b).dirPath, ((DownloadBuilder) b).fileName) : null;
    }

    // ---- synchronous calls (block the calling thread) ----

    public ANResponse<String> executeForString() {
        try {
            return new ANResponse<>(perform());
        } catch (ANError e) {
            return new ANResponse<>(e);
        }
    }

    public ANResponse<JSONObject> executeForJSONObject() {
        try {
            return new ANResponse<>(toJSONObject(perform()));
        } catch (ANError e) {
            return new ANResponse<>(e);
        }
    }

    public ANResponse<JSONArray> executeForJSONArray() {
        String body;
        try {
            body = perform();
        } catch (ANError e) {
            return new ANResponse<>(e);
        }
        try {
            return new ANResponse<>(new JSONArray(body));
        } catch (JSONException e) {
            return new ANResponse<>(new ANError(200, body, ANError.PARSE_ERROR, e));
        }
    }

    /** For a download request: the result is the path of the saved file. */
    public ANResponse<String> executeForDownload() {
        if (downloadFile == null) {
            throw new IllegalStateException("not a download request");
        }
        try {
            perform();
            return new ANResponse<>(downloadFile.getAbsolutePath());
        } catch (ANError e) {
            return new ANResponse<>(e);
        }
    }

    // ---- asynchronous call ----

    /**
     * Runs the request on the executor given with setExecutor (else on a shared pool). The listener
     * is called on that same executor when one was given, else on the main thread.
     */
    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        final Executor runOn = executor != null ? executor : DEFAULT_EXECUTOR;
        runOn.execute(() -> {
            JSONObject result = null;
            ANError error = null;
            try {
                result = toJSONObject(perform());
            } catch (ANError e) {
                error = e;
            }
            final JSONObject r = result;
            final ANError err = error;
            Runnable deliver = () -> {
                if (err == null) {
                    listener.onResponse(r);
                } else {
                    listener.onError(err);
                }
            };
            if (executor != null) {
                deliver.run();
            } else {
                new Handler(Looper.getMainLooper()).post(deliver);
            }
        });
    }

    // ---- the HTTP exchange ----

    private static JSONObject toJSONObject(String body) throws ANError {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new ANError(200, body, ANError.PARSE_ERROR, e);
        }
    }

    private String fullUrl() {
        if (queryParameters.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        sb.append(url.indexOf('?') >= 0 ? '&' : '?');
        sb.append(encodeForm(queryParameters));
        return sb.toString();
    }

    private static String encodeForm(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /** Sends the request; returns the body of a 2xx response (empty for a download). */
    private String perform() throws ANError {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(fullUrl()).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod(method);
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            writeBody(conn);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                InputStream es = conn.getErrorStream();
                String body = es != null ? readAll(es) : null;
                throw new ANError(code, body, ANError.RESPONSE_FROM_SERVER_ERROR, null);
            }
            try (InputStream in = conn.getInputStream()) {
                if (downloadFile != null) {
                    saveTo(in, downloadFile);
                    return "";
                }
                return readAll(in);
            }
        } catch (IOException | RuntimeException e) {
            throw new ANError(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void writeBody(HttpURLConnection conn) throws IOException {
        if (!"POST".equals(method)) {
            return;
        }
        byte[] body;
        if (multipartParameters != null) {
            String boundary = "----ANRequest" + UUID.randomUUID().toString().replace("-", "");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setDoOutput(true);
            // a first pass that only counts gives the length, so the body is not sent chunked
            CountingStream counter = new CountingStream();
            writeMultipart(counter, boundary, false);
            conn.setFixedLengthStreamingMode(counter.count);
            try (OutputStream out = conn.getOutputStream()) {
                writeMultipart(out, boundary, true);
            }
            return;
        } else if (jsonBody != null) {
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            body = jsonBody.toString().getBytes(StandardCharsets.UTF_8);
        } else if (!bodyParameters.isEmpty()) {
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            body = encodeForm(bodyParameters).getBytes(StandardCharsets.UTF_8);
        } else {
            body = new byte[0];
        }
        conn.setDoOutput(true);
        conn.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
    }

    /** Writes the multipart body; without withFiles the file contents are only counted (by length). */
    private void writeMultipart(OutputStream out, String boundary, boolean withFiles) throws IOException {
        for (Map.Entry<String, String> p : multipartParameters.entrySet()) {
            writeAscii(out, "--" + boundary + "\r\n");
            writeUtf8(out, "Content-Disposition: form-data; name=\"" + p.getKey() + "\"\r\n");
            writeAscii(out, "Content-Type: text/plain; charset=utf-8\r\n\r\n");
            writeUtf8(out, (p.getValue() == null ? "" : p.getValue()) + "\r\n");
        }
        for (Map.Entry<String, File> f : multipartFiles.entrySet()) {
            File file = f.getValue();
            String type = URLConnection.guessContentTypeFromName(file.getName());
            writeAscii(out, "--" + boundary + "\r\n");
            writeUtf8(out, "Content-Disposition: form-data; name=\"" + f.getKey() + "\"; filename=\""
                    + file.getName() + "\"\r\n");
            writeAscii(out, "Content-Type: " + (type != null ? type : "application/octet-stream") + "\r\n\r\n");
            if (withFiles) {
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                }
            } else {
                ((CountingStream) out).count += file.length();
            }
            writeAscii(out, "\r\n");
        }
        writeAscii(out, "--" + boundary + "--\r\n");
    }

    /** Counts what is written to it. */
    private static final class CountingStream extends OutputStream {
        long count;

        @Override
        public void write(int b) {
            count++;
        }

        @Override
        public void write(byte[] b, int off, int len) {
            count += len;
        }
    }

    private static void writeAscii(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.US_ASCII));
    }

    private static void writeUtf8(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(in, bytes);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Writes to a temporary file beside the target first, so a broken transfer leaves no partial file. */
    private static void saveTo(InputStream in, File target) throws IOException {
        File dir = target.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File part = new File(dir, target.getName() + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            copy(in, out);
        }
        if (target.exists() && !target.delete() || !part.renameTo(target)) {
            part.delete();
            throw new IOException("cannot write " + target);
        }
    }

    // ---- builders ----

    /** What every request kind shares: URL, query parameters, headers, executor. */
    public abstract static class RequestBuilder<B extends RequestBuilder<B>> {
        final String url;
        final Map<String, String> queryParameters = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();
        Executor executor;

        RequestBuilder(String url) {
            this.url = url;
        }

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        public B addQueryParameter(String key, String value) {
            queryParameters.put(key, value);
            return self();
        }

        public B addQueryParameter(Map<String, String> parameters) {
            if (parameters != null) {
                queryParameters.putAll(parameters);
            }
            return self();
        }

        public B addHeaders(String key, String value) {
            headers.put(key, value);
            return self();
        }

        public B addHeaders(Map<String, String> headerMap) {
            if (headerMap != null) {
                headers.putAll(headerMap);
            }
            return self();
        }

        /** The executor that runs an asynchronous request and its callback. */
        public B setExecutor(Executor executor) {
            this.executor = executor;
            return self();
        }

        public abstract ANRequest build();
    }

    public static class GetRequestBuilder extends RequestBuilder<GetRequestBuilder> {
        public GetRequestBuilder(String url) {
            super(url);
        }

        @Override
        public ANRequest build() {
            return new ANRequest(this, "GET");
        }
    }

    /** POST with a JSON body (addJSONObjectBody) or a form body (addBodyParameter). */
    public static class PostRequestBuilder extends RequestBuilder<PostRequestBuilder> {
        JSONObject jsonBody;
        final Map<String, String> bodyParameters = new LinkedHashMap<>();

        public PostRequestBuilder(String url) {
            super(url);
        }

        public PostRequestBuilder addJSONObjectBody(JSONObject body) {
            this.jsonBody = body;
            return this;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            bodyParameters.put(key, value);
            return this;
        }

        @Override
        public ANRequest build() {
            return new ANRequest(this, "POST");
        }
    }

    /** POST as multipart/form-data. */
    public static class MultiPartBuilder extends RequestBuilder<MultiPartBuilder> {
        final Map<String, String> parameters = new LinkedHashMap<>();
        final Map<String, File> files = new LinkedHashMap<>();

        public MultiPartBuilder(String url) {
            super(url);
        }

        public MultiPartBuilder addMultipartParameter(String key, String value) {
            parameters.put(key, value);
            return this;
        }

        public MultiPartBuilder addMultipartFile(String key, File file) {
            files.put(key, file);
            return this;
        }

        @Override
        public ANRequest build() {
            return new ANRequest(this, "POST");
        }
    }

    /** GET saved to dirPath/fileName; run with executeForDownload. */
    public static class DownloadBuilder extends RequestBuilder<DownloadBuilder> {
        final String dirPath;
        final String fileName;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            super(url);
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        @Override
        public ANRequest build() {
            return new ANRequest(this, "GET");
        }
    }
}
