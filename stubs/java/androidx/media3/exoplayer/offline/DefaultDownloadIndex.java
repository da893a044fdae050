// Stand-in for androidx.media3.exoplayer.offline.DefaultDownloadIndex, written for this project.
package androidx.media3.exoplayer.offline;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.media3.database.DatabaseProvider;

import java.io.IOException;

/** Keeps the downloads in a table of the database that the DatabaseProvider opens. */
public final class DefaultDownloadIndex implements DownloadIndex {
    private static final String TABLE = "ExoPlayerDownloads";
    private static final String[] COLUMNS = {"id", "uri", "data", "state", "start_time_ms", "content_length",
            "stop_reason", "bytes_downloaded", "percent_downloaded"};
    private final DatabaseProvider databaseProvider;
    private boolean created;

    public DefaultDownloadIndex(DatabaseProvider databaseProvider) { this.databaseProvider = databaseProvider; }

    @Override public Download getDownload(String id) throws IOException {
        try (DownloadCursor cursor = query("id = ?", new String[]{id})) {
            return cursor.moveToNext() ? cursor.getDownload() : null;
        }
    }

    @Override public DownloadCursor getDownloads(int... states) throws IOException {
        StringBuilder selection = new StringBuilder();
        String[] arguments = new String[states.length];
        for (int i = 0; i < states.length; i++) {
            selection.append(i == 0 ? "state IN (?" : ", ?");
            arguments[i] = String.valueOf(states[i]);
        }
        return query(states.length == 0 ? null : selection.append(')').toString(), arguments);
    }

    public void putDownload(Download download) throws IOException {
        ContentValues values = new ContentValues();
        values.put("id", download.request.id);
        values.put("uri", download.request.uri.toString());
        values.put("data", download.request.data);
        values.put("state", download.state);
        values.put("start_time_ms", download.startTimeMs);
        values.put("content_length", download.contentLength);
        values.put("stop_reason", download.stopReason);
        values.put("bytes_downloaded", download.getBytesDownloaded());
        values.put("percent_downloaded", download.getPercentDownloaded());
        try {
            database().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLException e) {
            // Wraps the error in a plain IOException, where media3 throws its DatabaseIOException
            // subclass.
            throw new IOException(e);
        }
    }

    public void removeDownload(String id) throws IOException {
        try {
            database().delete(TABLE, "id = ?", new String[]{id});
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    private DownloadCursor query(String selection, String[] arguments) throws IOException {
        Cursor cursor;
        try {
            cursor = database().query(TABLE, COLUMNS, selection, arguments, null, null, "start_time_ms");
        } catch (SQLException e) {
            throw new IOException(e);
        }
        return new DownloadCursor() {
            @Override public Download getDownload() {
                // Only the id, URI and data are read back into the request, whereas media3 also
                // stores and restores the MIME type, stream keys, custom cache key and key set id.
                DownloadRequest request = new DownloadRequest.Builder(cursor.getString(0), Uri.parse(cursor.getString(1)))
                        .setData(cursor.getBlob(2)).build();
                return new Download(request, cursor.getInt(3), cursor.getLong(4), cursor.getLong(5), cursor.getInt(6),
                        cursor.getLong(7), cursor.getFloat(8));
            }

            // This cursor can only step forward, unlike media3's DownloadCursor, which also
            // reports its count and position and can move to any position.
            @Override public boolean moveToNext() { return cursor.moveToNext(); }

            @Override public void close() { cursor.close(); }
        };
    }

    private synchronized SQLiteDatabase database() {
        SQLiteDatabase database = databaseProvider.getWritableDatabase();
        if (!created) database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id TEXT PRIMARY KEY NOT NULL,"
                + " uri TEXT NOT NULL, data BLOB NOT NULL, state INTEGER NOT NULL, start_time_ms INTEGER NOT NULL,"
                + " content_length INTEGER NOT NULL, stop_reason INTEGER NOT NULL, bytes_downloaded INTEGER NOT NULL,"
                + " percent_downloaded REAL NOT NULL)");
        created = true;
        return database;
    }
}
