package com.miberen.mapapp

class TileMath {
    class TileCoord(
        var tx: Long = 0,
        var ty: Long = 0,
        var zoom: Int = 0
    ) {
        /**
         * Fields are mutable, so changing a TileCoord used as a hash key breaks lookups.
         */
        override fun equals(other: Any?): Boolean {
            return if (other is TileCoord) {
                other.tx == tx && other.ty == ty && other.zoom == zoom
            } else false
        }

        override fun hashCode(): Int {
            var result = tx.hashCode()
            result = 31 * result + ty.hashCode()
            result = 31 * result + zoom
            return result
        }

        override fun toString(): String {
            return "tx: $tx, ty: $ty, z: $zoom"
        }
    }

    /**
     * Create the four tile descriptors for each child at the next (+1) zoom level.
     *
     * @param parentTx The parent tile's coordinate on the x-axis.
     * @param parentTy The parent tile's coordinate on the y-axis.
     * @param parentZoom The zoom level of the parent tile.
     * @param reuse Array of existing `TileCoord` objects, null to create a new array with description objects.
     * @throws IllegalArgumentException if the `reuse` array has fewer than 4 elements
     */
    fun createChildren(parentTx: Long, parentTy: Long, parentZoom: Int, reuse: Array<TileCoord>?): Array<TileCoord> {
        // A null reuse array gets a fresh array. A non-null one needs at least 4 elements; any
        // elements beyond index 3 are left untouched.
        if (reuse != null && reuse.size < 4) {
            throw IllegalArgumentException("a tile has 4 children!")
        }

        val td = reuse ?: arrayOf(TileCoord(), TileCoord(), TileCoord(), TileCoord())
        td[0].zoom = parentZoom + 1
        td[1].zoom = td[0].zoom
        td[2].zoom = td[1].zoom
        td[3].zoom = td[2].zoom

        // Children are (2x,2y), (2x+1,2y), (2x,2y+1), (2x+1,2y+1), so index = dx + 2*dy. For
        // example, parent (3,5) at zoom 2 gives (6,10), (7,10), (6,11), (7,11) at zoom 3.
        td[0].tx = 2 * parentTx
        td[0].ty = 2 * parentTy

        td[1].tx = 2 * parentTx + 1
        td[1].ty = 2 * parentTy

        td[2].tx = 2 * parentTx
        td[2].ty = 2 * parentTy + 1

        td[3].tx = 2 * parentTx + 1
        td[3].ty = 2 * parentTy + 1

        return td
    }

    /**
     * Fill the given `TileCoord` with the coordinates of the parent tile.
     *
     * @param childTx The child tile's coordinate on the x-axis.
     * @param childTy The child tile's coordinate on the y-axis.
     * @param childZoom The zoom level of the child tile.
     * @param reuse The object that is filled with the parent's values; left unchanged if the child is already
     * at zoom level zero
     * @return `true` if operation succeeded, else `false`.
     */
    fun fillParent(childTx: Long, childTy: Long, childZoom: Int, reuse: TileCoord): Boolean {
        if (childZoom > 0) {
            // Integer division inverts createChildren for non-negative values: child (7,11) at
            // zoom 3 gives (3,5) at zoom 2. Negative values truncate toward zero, so -1 gives 0.
            reuse.tx = childTx / 2
            reuse.ty = childTy / 2
            reuse.zoom = childZoom - 1
            return true
        }
        return false
    }

    /**
     * Fill the given `IntArray` with an identifier of the index within the array of child items.
     *
     * @param childTx The child tile's coordinate on the x-axis.
     * @param childTy The child tile's coordinate on the y-axis.
     * @param reuse An array of two elements where the result is being put into; e.g. the identifier for the child item
     * within the array of child items
     * @return `true` if operation succeeded, else `false`.
     */
    fun fillChildIndex(childTx: Long, childTy: Long, reuse: IntArray): Boolean {
        // Stores parity, so (7,11) gives [1,1], which is index 3 in createChildren order. reuse
        // needs at least 2 elements, and negative odd coordinates yield -1.
        reuse[0] = (childTx % 2).toInt()
        reuse[1] = (childTy % 2).toInt()
        return true
    }

    companion object
}
