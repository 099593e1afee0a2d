/*
 * An ArrayAdapter of NamedItem rows with lookups by id and stable ids taken from each item's
 * getId(). getItemById and indexOfId scan the items in order and return the first match, or null
 * or -1 when none matches. getItemId returns -1 for a position at or past the end, for a null
 * item, or when the lookup throws IndexOutOfBoundsException, which is logged.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.widget.ArrayAdapter
import app.util.AppLog
import com.miberen.mapapp.ResultCallback
import com.miberen.mapapp.model.NamedItem

open class MapItemAdapter : ArrayAdapter<NamedItem> {

    /**
     * Subclasses can read the callback, but only setListener can change it.
     */
    protected var listener: ResultCallback? = null
        private set

    constructor(ctx: Context) : super(ctx, -1)
    constructor(ctx: Context, items: ArrayList<NamedItem>) : super(ctx, -1, items)
    constructor(ctx: Context, items: List<NamedItem>, resource: Int) : super(ctx, resource, items)

    fun getItemById(id: Long): NamedItem? {
        for (i in 0 until count) {
            val item = getItem(i)
            if (item != null && item.getId() == id) {
                return item
            }
        }
        return null
    }

    fun indexOfId(id: Long): Int {
        for (i in 0 until count) {
            if (getItem(i)!!.getId() == id) {
                return i
            }
        }
        return -1
    }

    fun setListener(l: ResultCallback) {
        listener = l
    }

    override fun getItemId(position: Int): Long {
        try {
            if (position >= count) return -1
            val item = getItem(position)
            return item?.getId() ?: -1
        } catch (e: IndexOutOfBoundsException) {
            AppLog.e(e)
        }

        return -1
    }

    /**
     * Ids come from getId(), so they stay stable only while each item's id is unique and does not
     * change.
     */
    override fun hasStableIds() = true
}
