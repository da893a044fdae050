// Stand-in for androidx.media3.datasource.DefaultHttpDataSource, written for this project.
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** GETs a DataSpec with HttpURLConnection, asking for its range with a Range header. */
public final class DefaultHttpDataSource implements HttpDataSource {
    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final boolean allowCrossProtocolRedirects;
    private DataSpec dataSpec;
    private HttpURLConnection connection;
    private InputStream stream;
    private Uri uri;
    private long bytesRemaining;

    public static final class Factory implements DataSource.Factory {
        private String userAgent;
        private int connectTimeoutMs = 8000;
        private int readTimeoutMs = 8000;
        private boolean allowCrossProtocolRedirects;

        public Factory() {}

        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }
        public Factory setConnectTimeoutMs(int connectTimeoutMs) { this.connectTimeoutMs = connectTimeoutMs; return this; }
        public Factory setReadTimeoutMs(int readTimeoutMs) { this.readTimeoutMs = readTimeoutMs; return this; }
        public Factory setAllowCrossProtocolRedirects(boolean allow) { this.allowCrossProtocolRedirects = allow; return this; }

        @Override public DefaultHttpDataSource createDataSource() {
            return new DefaultHttpDataSource(userAgent, connectTimeoutMs, readTimeoutMs, allowCrossProtocolRedirects);
        }
    }

    private DefaultHttpDataSource(String userAgent, int connectTimeoutMs, int readTimeoutMs,
                                  boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    /** Nothing is reported to listeners by this stand-in. */
    @Override public void addTransferListener(TransferListener transferListener) {}

    @Override public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        int code;
        try {
            URL url = new URL(dataSpec.uri.toString());
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(connectTimeoutMs);
                connection.setReadTimeout(readTimeoutMs);
                connection.setInstanceFollowRedirects(false);
                if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET)
                    connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-"
                            + (dataSpec.length == C.LENGTH_UNSET ? "" : dataSpec.position + dataSpec.length - 1));
                code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (code < 300 || code > 308 || code == 304 || code == 305 || code == 306 || location == null) break;
                connection.disconnect();
                URL next = new URL(url, location);
                if (!next.getProtocol().equals("http") && !next.getProtocol().equals("https"))
                    throw new HttpDataSourceException("Unsupported redirect protocol: " + next.getProtocol(), null, dataSpec);
                if (!allowCrossProtocolRedirects && !next.getProtocol().equals(url.getProtocol()))
                    throw new HttpDataSourceException("Disallowed cross-protocol redirect", null, dataSpec);
                if (redirects >= MAX_REDIRECTS) throw new HttpDataSourceException("Too many redirects", null, dataSpec);
                url = next;
            }
            uri = Uri.parse(url.toString());
        } catch (HttpDataSourceException e) {
            closeConnection();
            throw e;
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri.getHost(), e, dataSpec);
        }
        // A 416 answer also fails here, while media3's DefaultHttpDataSource opens an empty read
        // when the requested position equals the resource's size.
        if (code < 200 || code > 299) {
            String message = connection.getResponseMessage();
            closeConnection();
            throw new InvalidResponseCodeException(code, message, dataSpec);
        }
        try {
            stream = connection.getInputStream();
            // A server that ignores the Range header answers 200 with the whole body.
            if (code == 200) skipFully(dataSpec.position);
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException("Unable to read from " + dataSpec.uri.getHost(), e, dataSpec);
        }
        long contentLength = connection.getContentLengthLong();
        if (dataSpec.length != C.LENGTH_UNSET) bytesRemaining = dataSpec.length;
        else if (contentLength < 0) bytesRemaining = C.LENGTH_UNSET;
        else bytesRemaining = code == 200 ? Math.max(0, contentLength - dataSpec.position) : contentLength;
        return bytesRemaining;
    }

    private void skipFully(long count) throws IOException {
        byte[] scratch = new byte[8192];
        while (count > 0) {
            int read = stream.read(scratch, 0, (int) Math.min(scratch.length, count));
            if (read < 0) throw new java.io.EOFException();
            count -= read;
        }
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (bytesRemaining == 0) return C.RESULT_END_OF_INPUT;
        if (bytesRemaining != C.LENGTH_UNSET) length = (int) Math.min(length, bytesRemaining);
        int read;
        try {
            read = stream.read(buffer, offset, length);
        } catch (IOException e) {
            throw new HttpDataSourceException("Read failed", e, dataSpec);
        }
        if (read < 0) return C.RESULT_END_OF_INPUT;
        if (bytesRemaining != C.LENGTH_UNSET) bytesRemaining -= read;
        return read;
    }

    @Override public Uri getUri() { return uri; }

    @Override public Map<String, List<String>> getResponseHeaders() {
        // The map comes straight from HttpURLConnection, so it can hold the status line under a
        // null key, which media3 filters out.
        return connection == null ? Collections.<String, List<String>>emptyMap() : connection.getHeaderFields();
    }

    @Override public void close() throws IOException {
        try {
            if (stream != null) stream.close();
        } finally {
            closeConnection();
        }
    }

    private void closeConnection() {
        stream = null;
        if (connection != null) connection.disconnect();
        connection = null;
    }
}
