// Stand-in for androidx.media3.datasource.cache.CacheEvictor, written for this project.
package androidx.media3.datasource.cache;

/** Decides what a cache removes to make room; the stand-in cache evicts nothing. */
public interface CacheEvictor {
}
