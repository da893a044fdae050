// Stand-in for androidx.media3.database.StandaloneDatabaseProvider, written for this project.
package androidx.media3.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's own database file for media3's indexes; each index creates its own table. */
public final class StandaloneDatabaseProvider extends SQLiteOpenHelper implements DatabaseProvider {
    public StandaloneDatabaseProvider(Context context) {
        super(context.getApplicationContext(), "exoplayer_internal.db", null, 1);
    }

    @Override public void onCreate(SQLiteDatabase database) {}

    @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}
}
