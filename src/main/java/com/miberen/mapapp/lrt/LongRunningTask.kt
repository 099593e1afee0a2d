package com.miberen.mapapp.lrt

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.os.Parcel
import android.os.Parcelable

/**
 * A generic, long running task
 */
abstract class LongRunningTask : Runnable, Parcelable {

    enum class TaskState {
        Idle,
        Running,
        AwaitingTermination,
        Cancelled,
        Finished
    }

    private var cancelled: Boolean = false

    var error: Exception? = null
        protected set

    var summary: String? = null
        private set

    /**
     * The class of the activity this task was started from.
     */
    val taskClass: Class<*>

    /**
     * An identifier for this task.
     */
    val taskId: String

    /**
     * The Application Context of the activity this task was instantiated in.
     */
    val appContext: Context

    var progress: Long = 0

    /**
     * attachService must run before the task uses the service, or access throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var taskService: LongRunningTaskService

    var state: TaskState = TaskState.Idle

    /**
     * AwaitingTermination still counts as running, so a task winding down is not treated as ended.
     */
    val isRunning: Boolean
        get() = state == TaskState.Running || state == TaskState.AwaitingTermination

    var pendingIntent: PendingIntent? = null

    /**
     * Open so subclasses can add their own cancel steps; the base only sets the flag polled
     * through isCancelled2.
     */
    open fun cancel2() {
        this.cancelled = true
    }

    protected fun isCancelled2(): Boolean {
        return cancelled
    }

    protected fun setCancelled(cancelled: Boolean) {
        this.cancelled = cancelled
    }

    protected constructor(startingActivity: Activity) {
        taskClass = startingActivity.javaClass
        // javaClass is the runtime subclass, so all instances of one task class share this id.
        taskId = javaClass.name
        // Only the application context and the activity class are kept, not the activity itself.
        appContext = startingActivity.applicationContext
    }

    protected constructor(startingActivity: Activity, id: String) {
        taskClass = startingActivity.javaClass
        taskId = id
        appContext = startingActivity.applicationContext
    }

    /**
     * @param ctx The Context to access system resources.
     * @return A description of the task.
     */
    abstract fun getDescription(ctx: Context): String

    abstract fun cleanup()

    /**
     * Attach the hosting [LongRunningTaskService].
     */
    fun attachService(taskService: LongRunningTaskService) {
        this.taskService = taskService
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes nothing, so a parceled task carries none of its fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {

    }

    companion object {

        @JvmField
        var CREATOR: Parcelable.Creator<*>? = null

    }
}
