package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import androidx.fragment.app.FragmentManager
import app.dialogs.ConfirmDialog
import app.util.AppLog
import app.util.DialogHelper
import com.miberen.mapapp.ResourceIds2

/**
 * A helper class to make running long lasting tasks from activity code easier.
 *
 * @param activity The hosting activity
 * @param callback The callback handler to receive calls when a task is done or reports progress.
 * @param completionListener This listener is called when connection to the long running task service is established.
 */
class LongRunningTaskRunner(
    private val activity: Activity,
    private val callback: LongRunningTaskServiceCallback? = null,
    private val completionListener: TaskCompletionListener? = null
) {

    /**
     * An interface to listen for the completion of the connection to the task service.
     */
    interface TaskCompletionListener {
        /**
         * Will be called when the task service is connected.
         */
        fun onConnected()
    }

    private var taskService: LongRunningTaskService2? = null
    private var bound = false

    private val serviceConnection: ServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            taskService = LongRunningTaskService2.Stub.asInterface(binder)

            callback?.also {
                try {
                    taskService?.registerCallback(it)
                } catch (e: RemoteException) {
                    AppLog.e(e)
                }
            }

            completionListener?.onConnected()

            bound = true
        }

        override fun onServiceDisconnected(className: ComponentName) {
            callback?.also {
                try {
                    taskService?.unregisterCallback(it)
                } catch (e: RemoteException) {
                    AppLog.e(e)
                }
            }
            taskService = null
            bound = false
        }
    }

    init {
        activity.bindService(Intent(activity, LongRunningTaskService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * @return The current task. Returns 'null' if no task is running or the task service is not connected.
     */
    fun getCurrentTask(): LongRunningTask? {
        return try {
            taskService?.task
        } catch (e: RemoteException) {
            AppLog.e(e)
            null
        }
    }

    /**
     * @return TRUE if there is a task running and the service is connected.
     */
    fun isTaskRunning(): Boolean {
        return try {
            taskService?.hasRunningTasks() == true
        } catch (e: RemoteException) {
            AppLog.e(e)
            false
        }
    }

    /**
     * Unbinds from the task service. Might be called when the hosting activity is destroyed.
     */
    fun unbind() {
        if (bound) {
            try {
                callback?.also {
                    taskService?.unregisterCallback(it)
                }
                activity.unbindService(serviceConnection)
                bound = false
            } catch (e: Exception) {
                AppLog.e(e)
            }
        }
    }

    /**
     * If the task service is connected and running try to start the given task.
     *
     * @param task The task to execute.
     * @return TRUE if the service was connected and the task has been started.
     */
    fun startTaskIfBound(task: LongRunningTask): Boolean {
        if (!isTaskRunning()) return false

        startTask(task)

        return true
    }

    /**
     * Either start the given task or display a message to the user.
     *
     * @param ctx Context used to get localized messages.
     * @param fm The FragmentManager to be able to display a message dialog.
     * @param task The task to execute.
     * @return The result as defined in [LongRunningTaskService2] or -1 in case the service was not bound.
     */
    fun startTaskOrShowError(ctx: Context, fm: FragmentManager, task: LongRunningTask): Int {
        if (!isTaskRunning()) {
            showErrorDialog(ctx, fm)
            return -1
        }

        return startTask(task)
    }

    /**
     * Either start the given task and display a progress dialog or display a message to the user.
     *
     * @param activity Used to get localized strings and to start the progress dialog.
     * @param fm The FragmentManager to be able to display the progress or message dialog.
     * @param task The task to execute.
     * @param intermediate TRUE for a progress dialog without progress bar.
     * @return The result as defined in [LongRunningTaskService2] or -1 in case the service was not bound.
     */
    fun startTaskWithDialog(activity: Activity, fm: FragmentManager, task: LongRunningTask, intermediate: Boolean): Int {
        if (!isTaskRunning()) {
            showErrorDialog(activity, fm)
            return -1
        }

        return startTaskWithProgress(activity, fm, task, intermediate)
    }

    private fun startTask(task: LongRunningTask): Int {
        return try {
            taskService?.addTask(task) ?: -1
        } catch (e: RemoteException) {
            AppLog.e(e)
            -1
        }
    }

    private fun startTaskWithProgress(activity: Activity, manager: FragmentManager, task: LongRunningTask, intermediate: Boolean): Int {
        return try {
            val taskRes = taskService?.addTask(task) ?: -1
            if (taskRes == 1) {
                showProgressFragment(activity, manager, task, intermediate)
            }
            taskRes
        } catch (e: RemoteException) {
            AppLog.e(e)
            -1
        }
    }

    /**
     * Display an error dialog using the FragmentManager provided.
     *
     * @param context The context to get localized messages
     * @param manager The fragment manger.
     */
    private fun showErrorDialog(context: Context, manager: FragmentManager) {
        val f = ConfirmDialog()
        f.arguments = Bundle().also {
            it.putString("msg", context.getString(ResourceIds2.taskServiceNotBound))
            it.putBoolean("bt.pos.visible", false)
            it.putString("bt.neg.txt", context.getString(android.R.string.ok))
        }
        DialogHelper.showOrAddDialog(manager, f, true)
    }

    companion object {

        /**
         * Add, update, or replace an already existing progress dialog.
         *
         * @param activity Used to get localized strings.
         * @param manager The fragment manager.
         * @param task The task. Description and summery are used as title an message of the dialog.
         * @param intermediate TRUE for a progress dialog without progress bar.
         */
        private fun showProgressFragment(activity: Activity, manager: FragmentManager, task: LongRunningTask, intermediate: Boolean) {
            val ft = manager.beginTransaction()

            // if there is a progress dialog already, remove it
            val oldFragment = manager.findFragmentByTag("pgr_frg")
            oldFragment?.also {
                ft.remove(it)
            }

            val newFragment = LongRunningTaskProgressDialogFragment()

            val args = Bundle().also {
                it.putString("task.id", task.taskId)
                it.putString("task.title", task.getDescription(activity))
                it.putString("task.msg", task.summary)
                it.putBoolean("task.intermediate", intermediate)
            }
            newFragment.arguments = args

            ft.add(newFragment, "pgr_frg")
            ft.commitAllowingStateLoss()
        }
    }
}
