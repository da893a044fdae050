// Stand-in for androidx.media3.datasource.cache.SimpleCache, written for this project.
package androidx.media3.datasource.cache;

import androidx.media3.database.DatabaseProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * Keeps each resource whole, in one file of the cache folder named after the SHA-256 of its key;
 * a file being written has a temporary name of its own until commitFile. Nothing is evicted, so
 * the evictor is not asked, and the folder itself is the index (no database is needed for it).
 */
public final class SimpleCache implements Cache {
    private final File cacheDir;

    public SimpleCache(File cacheDir, CacheEvictor evictor, DatabaseProvider databaseProvider) {
        this.cacheDir = cacheDir;
        cacheDir.mkdirs();
    }

    @Override public synchronized NavigableSet<CacheSpan> getCachedSpans(String key) {
        NavigableSet<CacheSpan> spans = new TreeSet<>();
        File file = new File(cacheDir, name(key) + ".exo");
        if (file.isFile()) spans.add(new CacheSpan(key, 0, file.length(), file.lastModified(), file));
        return spans;
    }

    /** Only a whole resource (from position 0) can be written. */
    @Override public synchronized File startFile(String key, long position, long length) throws CacheException {
        if (position != 0) throw new CacheException("Only whole resources are cached: " + key);
        try {
            cacheDir.mkdirs();
            return File.createTempFile(name(key) + ".", ".part", cacheDir);
        } catch (IOException e) {
            throw new CacheException(e);
        }
    }

    @Override public synchronized void commitFile(File file, long length) throws CacheException {
        String name = file.getName();
        if (file.length() != length || !file.renameTo(new File(cacheDir, name.substring(0, name.indexOf('.')) + ".exo"))) {
            file.delete();
            throw new CacheException("Cannot commit " + file);
        }
    }

    @Override public synchronized void removeResource(String key) {
        new File(cacheDir, name(key) + ".exo").delete();
    }

    private static String name(String key) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
