// Stand-in for androidx.media3.datasource.cache.CacheDataSource, written for this project.
package androidx.media3.datasource.cache;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;

/**
 * Reads what the cache holds under each URI (its key), from the position asked for. No upstream
 * is set through this stand-in's factory, so a URI that the cache does not hold fails to open,
 * as media3's does without an upstream factory.
 */
public final class CacheDataSource implements DataSource {
    private final Cache cache;
    private RandomAccessFile input;
    private Uri uri;
    private long remaining;

    public static final class Factory implements DataSource.Factory {
        private Cache cache;

        public Factory() {}

        public Factory setCache(Cache cache) { this.cache = cache; return this; }

        @Override public CacheDataSource createDataSource() { return new CacheDataSource(cache); }
    }

    private CacheDataSource(Cache cache) { this.cache = cache; }

    @Override public void addTransferListener(TransferListener transferListener) {}

    @Override public long open(DataSpec dataSpec) throws IOException {
        NavigableSet<CacheSpan> spans = cache.getCachedSpans(dataSpec.uri.toString());
        if (spans.isEmpty()) throw new IOException("Not in the cache: " + dataSpec.uri);
        input = new RandomAccessFile(spans.first().file, "r");
        uri = dataSpec.uri;
        long available = input.length() - dataSpec.position;
        if (available < 0) throw new IOException("Position beyond the end of " + uri);
        input.seek(dataSpec.position);
        remaining = dataSpec.length == C.LENGTH_UNSET ? available : Math.min(available, dataSpec.length);
        return remaining;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        int read = remaining <= 0 ? -1 : input.read(buffer, offset, (int) Math.min(length, remaining));
        if (read < 0) return C.RESULT_END_OF_INPUT;
        remaining -= read;
        return read;
    }

    @Override public Uri getUri() { return uri; }

    @Override public Map<String, List<String>> getResponseHeaders() { return Collections.emptyMap(); }

    @Override public void close() throws IOException {
        uri = null;
        if (input != null) input.close();
        input = null;
    }
}
