// Stand-in for androidx.media3.database.DatabaseProvider, written for this project.
package androidx.media3.database;

import android.database.sqlite.SQLiteDatabase;

/** Opens the database that media3 keeps its indexes in. */
public interface DatabaseProvider {
    SQLiteDatabase getWritableDatabase();

    SQLiteDatabase getReadableDatabase();
}
