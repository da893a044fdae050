// Stand-in for androidx.media3.datasource.DataSource, written for this project.
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/** Reads the bytes of a DataSpec: open, read until C.RESULT_END_OF_INPUT, close. */
public interface DataSource {
    void addTransferListener(TransferListener transferListener);

    /** Returns the number of bytes that can be read, or C.LENGTH_UNSET when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    int read(byte[] buffer, int offset, int length) throws IOException;

    Uri getUri();

    Map<String, List<String>> getResponseHeaders();

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
