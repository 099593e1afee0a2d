package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.Context
import app.util.AppLog
import com.miberen.mapapp.ResourceIds2

/**
 * If a task consists of multiple sub tasks (that are run in consecutive order), use this task type.
 */
abstract class CompoundTask protected constructor(
    activity: Activity,
    id: String,
    private val title: String,
    vararg tasks: LongRunningTask
) :
    LongRunningTask(activity, id) {

    private val applicationContext = activity.applicationContext

    /**
     * Copied, so addTask never writes into the caller's vararg array.
     */
    private var subTasks: Array<out LongRunningTask> = tasks.copyOf()

    /**
     * Add a task to be run after all the others previously added with the constructor or via
     * addTask
     */
    protected fun addTask(task: LongRunningTask) {
        // Rebuilds the array with the new task last, keeping run order equal to insertion order.
        val temp = ArrayList<LongRunningTask>()
        for (i in subTasks.indices) {
            temp.add(subTasks[i])
        }
        temp.add(task)
        subTasks = temp.toTypedArray()
    }

    override fun getDescription(ctx: Context): String {
        return title
    }

    override fun run() {
        state = TaskState.Running
        try {
            // One step more than sub tasks: with 3 sub tasks the total is 4 and the loop reports
            // 1, 2 and 3.
            taskService.startProgress(this, (1 + subTasks.size).toLong())
            subTasks.forEachIndexed { index, task ->
                taskService.reportProgress(this, (index + 1).toLong(), task.getDescription(applicationContext))

                // After cancellation the remaining sub tasks still report progress but do not run.
                if(!isCancelled2()){
                    task.run()
                }

            }
        } catch (e: Exception) {
            // An exception from a sub task ends the loop, so the later sub tasks do not run.
            AppLog.logError(e)
        } finally {
            // Always reached, so the task service is told the task finished even after an
            // exception.
            taskService.finishTaskWithResource(
                this, if (isCancelled2()) ResourceIds2.task_cancelled_msg else ResourceIds2.task_finished_msg, true
            )
            state = if (isCancelled2()) TaskState.Cancelled else TaskState.Finished
        }
    }
}
