// Stand-in for androidx.media3.datasource.cache.NoOpCacheEvictor, written for this project.
package androidx.media3.datasource.cache;

/** Keeps everything: what is cached stays until it is removed. */
public final class NoOpCacheEvictor implements CacheEvictor {
    public NoOpCacheEvictor() {}
}
