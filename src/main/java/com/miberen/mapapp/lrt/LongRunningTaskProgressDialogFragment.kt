package com.miberen.mapapp.lrt

import android.app.Dialog
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import androidx.fragment.app.DialogFragment
import app.util.AppLog
import com.miberen.mapapp.ResourceIds2

/**
 * Simple progress dialog fragment to display the progress of a long running task.
 */
class LongRunningTaskProgressDialogFragment : DialogFragment() {

    private var taskId: String? = null
    private var taskTitle: String? = null
    private var taskMessage: String? = null
    private var actionButtonText: String? = null
    private var intermediate = false
    private lateinit var prgDialog: ProgressDialog
    private var taskService: LongRunningTaskService2? = null
    private var bound = false
    private var actionButtonVisible = true

    /**
     * This listener is supposed to be implemented by the hosting activity.
     * It is used for the progress button click.
     */
    interface LongRunningTaskProgressDialogButtonHandler {
        /**
         * The progress dialogs action button was clicked.
         */
        fun onProgressButtonClicked()
    }

    /**
     * A callback implementation to be able to receive callback for tasks we care about.
     */
    private val taskCallback = object : LongRunningTaskServiceCallback.Stub() {
        /**
         * One of the running tasks reported progress.
         */
        override fun onProgress(taskId: String, progress: Long, max: Long, prgMsg: CharSequence) {
            if (isAdded && !intermediate) {
                if (prgDialog.max.toLong() != max) {
                    prgDialog.max = max.toInt()
                }
                prgDialog.progress = progress.toInt()
            }
        }

        /**
         * One of the running tasks finished with a result and the message for the result dialog.
         */
        override fun onResult(taskId: String, msg: String, success: Boolean) {
            if (isAdded && taskId == this@LongRunningTaskProgressDialogFragment.taskId) {
                dialog?.dismiss()
            }
        }

        override fun onTaskUpdate(task: LongRunningTask) {
            // we don't care here
        }
    }

    /**
     * The service connection to the long running task service
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {

        /**
         * We've established the connection to the service.
         */
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            taskService = LongRunningTaskService2.Stub.asInterface(binder)
            try {
                taskService?.registerCallback(taskCallback)
                if (taskService?.isTaskRunning(taskId) == false) {
                    dialog?.dismiss()
                }
            } catch (re: RemoteException) {
                AppLog.e(re)
            }
            bound = true
        }

        /**
         * The service connection broke down.
         */
        override fun onServiceDisconnected(className: ComponentName) {
            try {
                taskService?.unregisterCallback(taskCallback)
            } catch (e: RemoteException) {
                AppLog.e(e)
            }
            taskService = null
        }
    }

    /**
     * The user clicked the dialog's cancel button
     *
     * @param di The dialog's dialog interface.
     * @param i The number of the button pressed.
     */
    private fun onCancelButtonClicked(di: DialogInterface, i: Int) {
        try {
            if (taskService?.cancel(taskId) == true) {
                dialog?.dismiss()
            }
        } catch (re: RemoteException) {
            AppLog.e(re)
        }
        dialog?.dismiss()
    }

    /**
     * The user clicked the dialog's action button
     *
     * @param di The dialog's dialog interface.
     * @param i The number of the button pressed.
     */
    private fun onActionButtonClicked(di: DialogInterface, i: Int) {
        if (activity is LongRunningTaskProgressDialogButtonHandler) {
            (activity as LongRunningTaskProgressDialogButtonHandler).onProgressButtonClicked()
        } else {
            dialog?.dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { args ->
            taskId = args.getString("task.id")
            if (args.containsKey("task.title")) {
                taskTitle = args.getString("task.title")
            }
            if (args.containsKey("task.msg")) {
                taskMessage = args.getString("task.msg")
            }
            if (args.containsKey("task.intermediate")) {
                intermediate = args.getBoolean("task.intermediate")
            }
            actionButtonVisible = args.getBoolean("action_bt_vis", true)
            if (args.containsKey("action_bt_txt")) {
                actionButtonText = args.getString("action_bt_txt", null)
            }
        }

        retainInstance = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        prgDialog = ProgressDialog(activity).apply {
            isIndeterminate = intermediate
        }

        if (!intermediate) {
            prgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        }

        taskTitle?.also {
            prgDialog.setTitle(it)
        }
        taskMessage?.also {
            prgDialog.setMessage(it)
        }
        prgDialog.setButton(getString(android.R.string.cancel)) { di: DialogInterface, i: Int ->
            onCancelButtonClicked(di, i)
        }
        val buttonText = actionButtonText ?: getString(ResourceIds2.defaultActionButtonText)
        prgDialog.setButton2(buttonText) { di: DialogInterface, i: Int ->
            onActionButtonClicked(di, i)
        }

        return prgDialog
    }

    override fun onDestroyView() {
        // a retained dialog fragment must not keep its dismiss listener
        if (dialog != null && retainInstance) {
            dialog?.setOnDismissListener(null)
        }
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()

        if (bound) {
            bound = false
            try {
                activity?.unbindService(serviceConnection)
            } catch (e: Exception) {
                AppLog.e(e)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        if (!bound) {
            activity?.also {
                it.bindService(Intent(it, LongRunningTaskService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
            }
        }
    }

    companion object
}
