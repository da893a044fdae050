// Stand-in for androidx.media3.datasource.DefaultDataSource, written for this project.
package androidx.media3.datasource;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import androidx.media3.common.C;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads http(s) URIs through the base data source, android.resource://<package>/<type>/<name>
 * through that package's resources, and file and content URIs through files and the
 * ContentResolver.
 */
public final class DefaultDataSource implements DataSource {
    private final Context context;
    private final DataSource baseDataSource;
    private DataSource httpSource;
    private InputStream stream;
    private Uri uri;
    private long bytesRemaining;

    public static final class Factory implements DataSource.Factory {
        private final Context context;
        private final DataSource.Factory baseDataSourceFactory;

        public Factory(Context context, DataSource.Factory baseDataSourceFactory) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.baseDataSourceFactory = baseDataSourceFactory;
        }

        @Override public DefaultDataSource createDataSource() {
            return new DefaultDataSource(context, baseDataSourceFactory.createDataSource());
        }
    }

    private DefaultDataSource(Context context, DataSource baseDataSource) {
        this.context = context;
        this.baseDataSource = baseDataSource;
    }

    /**
     * Only the base source gets the listener, so file, resource and content reads report nothing
     * to it, unlike media3, which adds the listener to every source it opens.
     */
    @Override public void addTransferListener(TransferListener transferListener) {
        baseDataSource.addTransferListener(transferListener);
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            httpSource = baseDataSource;
            return httpSource.open(dataSpec);
        }
        long size = C.LENGTH_UNSET;
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            File file = new File(dataSpec.uri.getPath());
            stream = new FileInputStream(file);
            size = file.length();
        } else if (ContentResolver.SCHEME_ANDROID_RESOURCE.equalsIgnoreCase(scheme)) {
            stream = openResource(dataSpec.uri);
        } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            stream = context.getContentResolver().openInputStream(dataSpec.uri);
            if (stream == null) throw new FileNotFoundException("No content for " + dataSpec.uri);
        } else {
            // Asset and data URIs, which media3's DefaultDataSource reads, fail here with this
            // IOException.
            throw new IOException("Unsupported URI scheme: " + scheme);
        }
        uri = dataSpec.uri;
        try {
            long skip = dataSpec.position;
            byte[] scratch = new byte[8192];
            while (skip > 0) {
                int read = stream.read(scratch, 0, (int) Math.min(scratch.length, skip));
                if (read < 0) throw new EOFException("Position beyond the end of " + uri);
                skip -= read;
            }
        } catch (IOException e) {
            close();
            throw e;
        }
        bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
                : size == C.LENGTH_UNSET ? C.LENGTH_UNSET : size - dataSpec.position;
        return bytesRemaining;
    }

    // android.resource://<package>/<type>/<name>, or android.resource://<package>/<id>.
    private InputStream openResource(Uri resource) throws IOException {
        String packageName = resource.getHost();
        List<String> segments = resource.getPathSegments();
        Resources resources;
        try {
            resources = packageName == null || packageName.equals(context.getPackageName())
                    ? context.getResources()
                    : context.getPackageManager().getResourcesForApplication(packageName);
        } catch (Exception e) {
            throw new FileNotFoundException("Unknown package in " + resource);
        }
        int id = 0;
        if (segments.size() == 1 && segments.get(0).matches("\\d+")) id = Integer.parseInt(segments.get(0));
        else if (segments.size() == 2)
            id = resources.getIdentifier(segments.get(1), segments.get(0),
                    packageName == null ? context.getPackageName() : packageName);
        if (id == 0) throw new FileNotFoundException("Resource not found: " + resource);
        try {
            return resources.openRawResource(id);
        } catch (Resources.NotFoundException e) {
            throw new FileNotFoundException("Resource not found: " + resource);
        }
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (httpSource != null) return httpSource.read(buffer, offset, length);
        if (length == 0) return 0;
        if (bytesRemaining == 0) return C.RESULT_END_OF_INPUT;
        if (bytesRemaining != C.LENGTH_UNSET) length = (int) Math.min(length, bytesRemaining);
        int read = stream.read(buffer, offset, length);
        if (read < 0) return C.RESULT_END_OF_INPUT;
        if (bytesRemaining != C.LENGTH_UNSET) bytesRemaining -= read;
        return read;
    }

    @Override public Uri getUri() { return httpSource != null ? httpSource.getUri() : uri; }

    @Override public Map<String, List<String>> getResponseHeaders() {
        return httpSource != null ? httpSource.getResponseHeaders() : Collections.<String, List<String>>emptyMap();
    }

    @Override public void close() throws IOException {
        uri = null;
        if (httpSource != null) {
            DataSource source = httpSource;
            httpSource = null;
            source.close();
        } else if (stream != null) {
            InputStream open = stream;
            stream = null;
            open.close();
        }
    }
}
