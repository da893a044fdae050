// Stand-in for androidx.media3.datasource.cache.CacheSpan, written for this project.
package androidx.media3.datasource.cache;

import java.io.File;

/** A range of a cached resource and the file that holds it. */
public class CacheSpan implements Comparable<CacheSpan> {
    public final String key;
    public final long position;
    public final long length;
    public final boolean isCached;
    public final File file;
    public final long lastTouchTimestamp;

    public CacheSpan(String key, long position, long length, long lastTouchTimestamp, File file) {
        this.key = key;
        this.position = position;
        this.length = length;
        this.isCached = file != null;
        this.file = file;
        this.lastTouchTimestamp = lastTouchTimestamp;
    }

    @Override public int compareTo(CacheSpan other) {
        int byKey = key.compareTo(other.key);
        return byKey != 0 ? byKey : Long.compare(position, other.position);
    }
}
