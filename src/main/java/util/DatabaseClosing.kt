package util

import android.database.sqlite.SQLiteDatabase

/** Closes [db] unless it is closed already. */
fun closeIfOpen(db: SQLiteDatabase) {
    if (db.isOpen) db.close()
}
