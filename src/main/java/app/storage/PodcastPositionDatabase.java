/*
 * SQLite helper that owns a one-table database of rows pairing a file name with an integer
 * playback position. Android calls onCreate the first time the database is opened, and onUpgrade
 * when DATABASE_VERSION rises above the stored version.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PodcastPositionDatabase extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade run on existing installs.
     */
    private static final int DATABASE_VERSION = 1;

    private static final SQLiteDatabase.CursorFactory CURSOR_FACTORY = null;
    private static final String DATABASE_NAME = "st_podcast_position.db";

    public PodcastPositionDatabase(final Context context) {
        super(
            context,
            PodcastPositionDatabase.DATABASE_NAME,
            PodcastPositionDatabase.CURSOR_FACTORY,
            PodcastPositionDatabase.DATABASE_VERSION
        );
    }

    @Override
    public void onCreate(final SQLiteDatabase database) {
        database.execSQL(
            "create table podcastpostion("
                + "position_index INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "filename TEXT, "
                +"position INTEGER"
                + ");"
        );
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        // An upgrade drops the table and recreates it empty, so all stored positions are lost.
        database.execSQL("drop table podcastpostion;");
        this.onCreate(database);
    }
}
