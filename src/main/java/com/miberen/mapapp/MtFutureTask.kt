/*
 * Wraps a TileTask in a FutureTask with a null result and exposes whether the task is running.
 */
package com.miberen.mapapp

import java.util.concurrent.FutureTask

class MtFutureTask(val mtRunnable: TileTask) : FutureTask<Any?>(mtRunnable, null) {

    val isTaskRunning: Boolean
        get() = mtRunnable.isRunning
    
    /**
     * Stops the task itself first and then cancels the future, so a running task is told to stop
     * even without interruption.
     */
    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        mtRunnable.stop()
        return super.cancel(mayInterruptIfRunning)
    }

    override fun toString(): String {
        return mtRunnable.toString()
    }
}
