// Stand-in for androidx.media3.datasource.DataSpec, written for this project.
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

/** A range of the data behind a URI: from position, length bytes (C.LENGTH_UNSET = to the end). */
public final class DataSpec {
    public final Uri uri;
    public final long position;
    public final long length;

    public DataSpec(Uri uri) { this(uri, 0, C.LENGTH_UNSET); }

    public DataSpec(Uri uri, long position, long length) {
        this.uri = uri;
        this.position = position;
        this.length = length;
    }

    @Override public String toString() { return "DataSpec[" + uri + ", " + position + ", " + length + "]"; }
}
