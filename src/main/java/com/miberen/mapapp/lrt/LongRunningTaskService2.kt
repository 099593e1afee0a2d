package com.miberen.mapapp.lrt

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

/**
 * What clients call on the task service (LongRunningTaskService.TaskBinder): add a task, ask for it, cancel it and
 * register for its progress. The service runs in the app's process, so the binder is the interface itself.
 */
interface LongRunningTaskService2 : IInterface {

    /** The running task, if any. */
    fun getTask(): LongRunningTask?

    /** Cancels the task with the given id; whether it was the running one. */
    fun cancel(taskId: String): Boolean

    /** Starts the task: 1 when started, -2 when another task runs. */
    fun addTask(task: LongRunningTask): Int

    fun isTaskRunning(id: String): Boolean

    fun registerCallback(cb: LongRunningTaskServiceCallback)

    fun unregisterCallback(cb: LongRunningTaskServiceCallback)

    fun hasRunningTasks(): Boolean

    abstract class Stub : Binder(), LongRunningTaskService2 {
        override fun asBinder(): IBinder = this

        companion object {
            fun asInterface(binder: IBinder?): LongRunningTaskService2? = binder as? LongRunningTaskService2
        }
    }
}

/**
 * Told by the task service about the progress, the result and the start of a task.
 */
interface LongRunningTaskServiceCallback : IInterface {

    fun onProgress(taskId: String, progress: Long, max: Long, prgMsg: CharSequence)

    fun onResult(taskId: String, msg: String, success: Boolean)

    fun onTaskUpdate(task: LongRunningTask)

    abstract class Stub : Binder(), LongRunningTaskServiceCallback {
        override fun asBinder(): IBinder = this
    }
}
