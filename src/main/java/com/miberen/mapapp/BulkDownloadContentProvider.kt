/*
 * Exposes the bulkdownloads table of the BulkDownloadManager database read-only through a content
 * provider. query builds a select on that table, while insert, update and delete change nothing
 * and return null or 0.
 */
package com.miberen.mapapp

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import com.miberen.mapapp.manager.BulkDownloadManager

/**
 * Content provider for database Table for Bulk downloads.
 */
class BulkDownloadContentProvider : ContentProvider() {

    /**
     * Fetched on each query through getOrCreate, so onCreate opens nothing and just reports
     * success.
     */
    private fun getDatabase(): SQLiteDatabase {
        return BulkDownloadManager.getOrCreate(context!!).database
    }

    override fun onCreate(): Boolean {
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val qb = SQLiteQueryBuilder()
        qb.tables = "bulkdownloads"

        val csr = qb.query(getDatabase(), projection, selection, selectionArgs, null, null, sortOrder)
        // Observers of the returned cursor are told when a change is notified on the queried uri.
        csr.setNotificationUri(context!!.contentResolver, uri)

        return csr
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    /**
     * No rows are ever written through this provider.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    companion object {
    }
}
