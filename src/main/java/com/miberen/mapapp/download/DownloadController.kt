/*
 * Checks network state before a download request and hands accepted requests to ADownloadService
 * through an Intent. It also opens a writable SQLite database of downloads when the controller is
 * built. Construction goes through the companion, which is given the private constructor
 * reference. enqueue always runs checkPreconditions first and starts the service only on success.
 * It returns that same result either way, so callers can show its message.
 */
package com.miberen.mapapp.download

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.miberen.mapapp.LazyHolder
import com.miberen.mapapp.R.string as StringRes
import app.util.AppLog
import app.util.NetworkUtils

/**
 * Start and run downloads.
 */
class DownloadController private constructor(context: Context) {

    /**
     * Opened once in init through the helper, so building the controller may create or upgrade
     * downloads.db on the calling thread.
     */
    private val db: SQLiteDatabase
    /**
     * Names match the columns of the downloads table, though not in the order of the CREATE
     * statement.
     */
    private val columns = arrayOf("_id", "url", "dest_uri", "title", "type", "contentTypeId", "status", "time",
            "options", "extras_json")

    /**
     * Companion to be called as singleton.
     */
    companion object : LazyHolder<Context, DownloadController>(::DownloadController)

    /**
     * Holds the result of an enqueue request.
     */
    class DownloadResult(val isSuccess: Boolean, val message: String? = null)

    init {
        db = DownloadDbHelper(context).writableDatabase
    }

    /**
     * Checks run in order and the first failure returns at once; the restricted and not-allowed
     * cases share the same message.
     */
    private fun checkPreconditions(context: Context, request: ARequest): DownloadResult {
        if (!NetworkUtils.isConnected(context)) {
            return DownloadResult(false, context.getString(StringRes.network_unavailable))
        }

        if (NetworkUtils.isRestricted(context)) {
            return DownloadResult(false, context.getString(StringRes.download_not_possible))
        }

        if (!NetworkUtils.isAllowed(context)) {
            return DownloadResult(false, context.getString(StringRes.download_not_possible))
        }

        // A success result carries no message.
        return DownloadResult(true)
    }

    /**
     * Enqueue a request.
     *
     * @param ctx The [Context].
     * @param request The [ARequest] to enqueue.
     */
    fun enqueue(ctx: Context, request: ARequest): DownloadResult {
        // With no connection, the result is false with the network_unavailable text and no service
        // is started.
        val checkResult = checkPreconditions(ctx, request)
        if (checkResult.isSuccess) {
            val i = Intent(ctx, ADownloadService::class.java)
            // The request travels in the Intent under the key "request".
            i.putExtra("request", request)

            ctx.startService(i)
        }

        return checkResult
    }

    /**
     * The schema version is 4, and onCreate and onUpgrade share the same CREATE statement.
     */
    private class DownloadDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, "downloads.db", null, 4) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,url TEXT NOT NULL,dest_uri TEXT NOT NULL,contentTypeId TEXT NOT NULL,title TEXT NOT NULL,type INTEGER DEFAULT 0,status INTEGER DEFAULT 0,time LONG,options INTEGER,extras_json TEXT DEFAULT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // An upgrade from any version below 4 drops the table, and with it every stored row,
            // then recreates it empty.
            if (oldVersion < 4 && newVersion >= 4) {
                db.beginTransaction()
                try {
                    db.execSQL("DROP TABLE IF EXISTS downloads;")
                    onCreate(db)
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    // On an exception the transaction is never marked successful, so
                    // endTransaction rolls back the drop and the error is only logged.
                    AppLog.i(e)
                } finally {
                    db.endTransaction()
                }
            }
        }
    }
}
