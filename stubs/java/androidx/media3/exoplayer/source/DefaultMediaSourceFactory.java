// Stand-in for androidx.media3.exoplayer.source.DefaultMediaSourceFactory, written for this project.
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DataSource;

/** Gives the player the DataSource.Factory through which it opens media items. */
public final class DefaultMediaSourceFactory {
    private final DataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    /** Read by the ExoPlayer stand-in. */
    public DataSource.Factory dataSourceFactory() { return dataSourceFactory; }
}
