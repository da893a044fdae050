// Stand-in for androidx.media3.datasource.cache.Cache, written for this project (the members its stand-ins use).
package androidx.media3.datasource.cache;

import java.io.File;
import java.io.IOException;
import java.util.NavigableSet;

/** Media data kept on disk under a key (a URI): written through startFile and commitFile. */
public interface Cache {
    class CacheException extends IOException {
        public CacheException(String message) { super(message); }

        public CacheException(Throwable cause) { super(cause); }
    }

    /** The cached parts of the resource, in order; empty when nothing of it is cached. */
    NavigableSet<CacheSpan> getCachedSpans(String key);

    /** A new file to write the resource's data into from position; it counts once committed. */
    File startFile(String key, long position, long length) throws CacheException;

    void commitFile(File file, long length) throws CacheException;

    void removeResource(String key);
}
