/*
 * Opens version 2 of RecentSent.db for RecentSentProvider. A new database gets the
 * RecentEmailAddress table from RecentSentProvider.createTable, and an upgrade from version 1
 * moves the rows out of the old RecentSent table.
 */
package com.android.email.provider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.email.utils.EmailLog;

public class RecentSentProvider$RecentSentDatabaseHelper extends SQLiteOpenHelper {
    RecentSentProvider$RecentSentDatabaseHelper(Context context) {
        super(context, "RecentSent.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        EmailLog.d("RSProvider", "Create Recent sent db");
        RecentSentProvider.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            try {
                RecentSentProvider.createTable(db);
                // Only id, address and date are copied, so migrated rows take the defaults
                // out_count 1 and in_count 0; a failing step is logged and skipped instead of
                // failing the open.
                db.execSQL("INSERT INTO RecentEmailAddress (id, address, date) SELECT id, address, date FROM RecentSent;");
                db.execSQL("DROP TABLE RecentSent;");
            } catch (SQLException e) {
                EmailLog.w("RSProvider", "Exception upgrading RecentSent.db from 1 to 2 " + e);
            }
        }
    }
}
