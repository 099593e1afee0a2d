package com.miberen.mapapp

/**
 * A background task working on one tile.
 */
abstract class TileTask(val tile: TileDescriptor) : Runnable {

    val curTile: TileDescriptor
        get() = tile

    @Volatile
    var isCancelled = false
        private set

    val cancelled: Boolean
        get() = isCancelled

    @Volatile
    var isBusy = false

    @Volatile
    var isRunning = false

    /**
     * Ask the task to stop: a running task drops its result.
     */
    fun stop() {
        isCancelled = true
    }

    override fun toString(): String {
        return tile.toString()
    }
}
