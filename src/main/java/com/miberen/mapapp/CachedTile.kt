/*
 * Holds one cached tile result: a status saying whether the tile loaded or at which step it
 * failed, an optional bitmap, and a mutable reference count. The single-bitmap constructor always
 * marks the tile Ok. Equality and hashing use only status and bitmap, so two tiles with different
 * reference counts still compare equal.
 */
package com.miberen.mapapp

import android.graphics.Bitmap

/**
 * Helper class to get a tile from a cache.
 *
 */
class CachedTile {

    /**
     * Starts at -1 and changes only through setRefCount.
     */
    private var refCount = -1
    private val bitmap: Bitmap?
    private val status: TileStatus

    enum class TileStatus {
        Ok, Error_Retrieve, Error_LoadBitmap, Error_LoadFromCache
    }

    constructor(status: TileStatus, bitmap: Bitmap? = null) {
        this.status = status
        this.bitmap = bitmap
    }

    constructor(bmp: Bitmap) : this(TileStatus.Ok, bmp)

    /**
     * Recycle the bitmap.
     */
    fun recycle() {
        // Already recycled bitmaps are skipped, and error tiles without a bitmap make this a
        // no-op.
        bitmap?.run {
            if (!isRecycled) recycle()
        }
    }

    fun getBitmap(): Bitmap? = bitmap

    /**
     * @return the RefCount
     */
    fun getRefCount(): Int {
        return refCount
    }

    fun getStatus(): TileStatus = status

    /**
     * @param refCount the RefCount to set
     */
    fun setRefCount(refCount: Int) {
        this.refCount = refCount
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CachedTile) return false
        if (status != other.status) return false
        if (bitmap != other.bitmap) return false
        return true
    }

    override fun hashCode(): Int = status.hashCode() * 31 + (bitmap?.hashCode() ?: 0)

    override fun toString(): String = "CachedTile(status=$status, bitmap=$bitmap)"


}
