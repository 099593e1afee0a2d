package com.miberen.mapapp.model

import db.DatabaseHolder
import app.route.ListItem

/**
 * Base item for lists with the items having a name.
 *
 */
open class NamedItem(
    private var itemId: Long,
    name: String?,
    private var visible: Boolean
) : ListItem {

    /**
     * The name of this item.
     */
    private var name: String = name?.trim() ?: ""

    /**
     * Whether this item is read-only.
     */
    private var readOnly = false

    /**
     * An optional timestamp.
     */
    var timestamp: Long = -1

    /**
     * Holds a list of optional extras.
     */
    private var extras: MutableMap<String, Any>? = null

    /**
     * Get the optional extra for the given key.
     *
     * @return null if this element does not exist
     */
    fun getExtra(key: String): Any? {
        // Extras stay null until the first putExtra, so a missing map and a missing key both give
        // null.
        return if (extras == null)
            null
        else extras!![key]
    }

    override fun getId() = itemId

    protected fun getExtras(): MutableMap<String, Any>? = extras

    fun getName() = name

    fun hasExtra(key: String): Boolean =
        extras?.containsKey(key) ?: false

    /**
     * Checks if the item is visible.
     */
    fun isVisible() = visible

    fun isReadOnly() = readOnly

    /**
     * Put/add an optional extra
     */
    fun putExtra(key: String, data: Any) {
        // Created on first use, so items without extras hold no map.
        if (extras == null) extras = HashMap()
        extras!![key] = data
    }

    /**
     * Replaces the whole map; null drops every extra.
     */
    protected fun setExtras(extras: MutableMap<String, Any>?) {
        this.extras = extras
    }

    /**
     * Sets the item's visibility.
     */
    fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    open fun setId(id: Long) {
        itemId = id
    }

    /**
     * The name of this item.
     */
    fun setName(name: String) {
        // Unlike the constructor, this keeps the name as given without trimming.
        this.name = name
    }

    fun setReadOnly(readOnly: Boolean) {
        this.readOnly = readOnly
    }

    override fun toString() = name

    companion object {
        fun buildItemList(dbItemProvider: DatabaseHolder, rootFolderLabel: String = "-"): ArrayList<NamedItem> {
            val result = ArrayList<NamedItem>()

            val items = dbItemProvider.getFolders()
            // The root entry with id -1 and the root label is added only when folders exist, so no
            // folders gives an empty list.
            if (items.isNotEmpty()) {
                result.add(NamedItem(-1, rootFolderLabel, visible = true))
                result.addAll(items)
            }
            return result
        }

        fun toIdArray(items: List<NamedItem>?): LongArray? {
            // Null and empty input both give null, never an empty array.
            if (items.isNullOrEmpty()) return null

            val size = items.size

            val ids = LongArray(size)
            for (idx in 0 until size) {
                ids[idx] = items[idx].getId()
            }

            return ids
        }
    }
}
