package com.miberen.mapapp

import android.content.Context
import com.miberen.mapapp.model.NamedItem

/**
 * A store whose items can be put into folders.
 */
interface FolderItemManager {
    fun getChildItems(parentId: Long): List<NamedItem>
    fun moveItems(itemIDs: LongArray, parentId: Long)
    fun createFolder(ctx: Context, name: String): Long
}
