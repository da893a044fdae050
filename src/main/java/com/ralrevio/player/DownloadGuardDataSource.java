/*
 * Wraps another DataSource. For reads that start at position 0, it samples the first bytes of the
 * response and its Content-Type so DownloadPolicy can decide whether the response is a manifest. A
 * manifest is read completely into memory, checked, and then served only from that buffer. Any
 * other response has its sampled bytes replayed before reading continues from upstream, so callers
 * receive the same byte stream.
 */
package com.ralrevio.player;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class DownloadGuardDataSource implements DataSource {
    private final DataSource upstream;
    private Uri uri;
    private Map<String, List<String>> headers = Collections.emptyMap();
    /**
     * Bytes already read from upstream during open, which read returns before anything further
     * comes from upstream; offset counts how many have been handed out.
     */
    private byte[] prefix = new byte[0];
    private int offset;
    /**
     * When true, the whole body is in prefix and read reports end of input once it is used up.
     */
    private boolean bufferedManifest;
    private String manifestMime;

    DownloadGuardDataSource(DataSource upstream) { this.upstream = upstream; }
    /**
     * Null unless the last open at position 0 detected a manifest.
     */
    String manifestMime() { return manifestMime; }

    @Override public void addTransferListener(TransferListener transferListener) {
        upstream.addTransferListener(transferListener);
    }

    /**
     * Opens upstream and resets the per-open state; a read starting at a non-zero position returns
     * right after the reset, without sampling.
     */
    @Override public long open(DataSpec dataSpec) throws IOException {
        long result = upstream.open(dataSpec);
        uri = upstream.getUri();
        headers = upstream.getResponseHeaders();
        offset = 0;
        bufferedManifest = false;
        manifestMime = null;
        if (dataSpec.position != 0) return result;

        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Samples at most 1024 bytes, fewer when the requested length is smaller: a length of 500
        // gives a limit of 500.
        int limit = (int) Math.min(1024L, dataSpec.length == C.LENGTH_UNSET ? 1024L : dataSpec.length);
        while (captured.size() < limit) {
            int read = upstream.read(buffer, 0, Math.min(buffer.length, limit - captured.size()));
            if (read == C.RESULT_END_OF_INPUT) break;
            captured.write(buffer, 0, read);
        }
        String contentType = "";
        // Matches the header name ignoring case and takes its first value; if several keys match,
        // the last one seen wins.
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() != null && header.getKey().equalsIgnoreCase("Content-Type")
                    && !header.getValue().isEmpty()) contentType = header.getValue().get(0);
        }
        String signature = new String(captured.toByteArray(), StandardCharsets.UTF_8);
        manifestMime = DownloadPolicy.manifestMime(dataSpec.uri.toString(), contentType, signature);
        if (manifestMime != null) {
            // Read the rest of the manifest (up to 4 MiB) and check it before serving it from memory.
            while (true) {
                int read = upstream.read(buffer, 0, buffer.length);
                if (read == C.RESULT_END_OF_INPUT) break;
                // Aborts the open as soon as the buffered total would pass 4,194,304 bytes.
                if (captured.size() + read > 4 * 1024 * 1024) throw new IOException("Download manifest is too large");
                captured.write(buffer, 0, read);
            }
            // The second argument tells checkManifest whether the MIME type names an HLS playlist.
            DownloadPolicy.checkManifest(new String(captured.toByteArray(), StandardCharsets.UTF_8), manifestMime.contains("mpegURL"));
            bufferedManifest = true;
            // The reported length becomes the buffered size, because read will return exactly that
            // many bytes.
            result = captured.size();
        }
        prefix = captured.toByteArray();
        return result;
    }

    @Override public int read(byte[] target, int position, int length) throws IOException {
        if (length == 0) return 0;
        if (offset < prefix.length) {
            // Serves from the buffer first, at most what remains: with 1024 buffered bytes, a
            // request for 4096 returns 1024, and the next call reads from upstream.
            int copied = Math.min(length, prefix.length - offset);
            System.arraycopy(prefix, offset, target, position, copied);
            offset += copied;
            return copied;
        }
        return bufferedManifest ? C.RESULT_END_OF_INPUT : upstream.read(target, position, length);
    }

    @Override public Uri getUri() { return uri; }
    @Override public Map<String, List<String>> getResponseHeaders() { return headers; }
    /**
     * Clears the replay buffer before closing upstream.
     */
    @Override public void close() throws IOException {
        prefix = new byte[0]; offset = 0;
        upstream.close();
    }
}
