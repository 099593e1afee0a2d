/*
 * Contract for anything that hands out an SQLite database on request.
 */
package com.miberen.mapapp;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseProvider {

    SQLiteDatabase getDatabase();
}
