/*
 * Runs one long-running task at a time on a single background thread and shows its progress in an
 * ongoing notification. Clients bind to get a TaskBinder, which queues a task, cancels it, answers
 * status queries and registers callbacks. The public methods startProgress, reportProgress and
 * finishTask take the task whose progress or result they report; they update the notification and
 * broadcast to every registered callback. The stop button on the notification sends a "stop_Task"
 * broadcast, which StopTaskReceiver passes to the binder's cancel. After a task finishes, the
 * service stops itself only if no client is still bound.
 */
package com.miberen.mapapp.lrt

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException

import androidx.core.app.NotificationCompat

import com.miberen.mapapp.R.string as StringRes
import org.apache.commons.lang3.StringUtils
import app.util.AppLog
import app.util.DeviceUtils

import com.miberen.mapapp.R.drawable as DrawableRes
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.StringResourceIds

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Service managing and running Long-Running Tasks.
 */
class LongRunningTaskService : Service() {

    /**
     * Each broadcast over these callbacks is wrapped in synchronized(callbacks), so only one
     * beginBroadcast/finishBroadcast pair is open at a time; a callback that throws is logged and
     * skipped.
     */
    private val callbacks = RemoteCallbackList<LongRunningTaskServiceCallback>()
    /**
     * Counts bound clients: onBind raises it and onUnbind lowers it. stopIfIdle stops the service
     * only when it is zero.
     */
    private var bindCount = 0
    private val binder = TaskBinder()

    /**
     * Created in onCreate and shut down in onDestroy. Being single-threaded, it runs tasks
     * strictly one after another.
     */
    private lateinit var execService: ExecutorService
    /**
     * Ids for result notifications. The pre-increment makes the first id 1, so each finished task
     * keeps its own notification apart from the fixed ongoing id 1234.
     */
    private var notificationId = 0

    private var stopReceiver: StopTaskReceiver? = null

    /**
     * Filled by startProgress: true when the total passed in was -1.
     */
    private val indeterminate = HashMap<String, Boolean>()
    /**
     * A task id's presence here makes reportProgress show a count-based bar instead of a
     * message-only one.
     */
    private val totals = HashMap<String, Long>()
    /**
     * Holds the last progress value accepted by reportProgress for each task id.
     */
    private val progressMap = HashMap<String, Long>()

    companion object

    /**
     * Adds a stop button that broadcasts "stop_Task" with the task id to StopTaskReceiver. Every
     * task uses the same request code -1, so FLAG_UPDATE_CURRENT replaces the extras with the
     * newest task id. FLAG_ONE_SHOT lets the intent be sent only once.
     */
    private fun addStopAction(builder: NotificationCompat.Builder, taskId: String) {
        val intent = Intent().setAction("stop_Task")
            .putExtra("task_id", taskId)
        val pendingIntent = PendingIntent.getBroadcast(
            applicationContext,
            -1,
            intent,
            DeviceUtils.withImmutableFlag(PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
        )
        builder.addAction(
            NotificationCompat.Action(
                DrawableRes.ic_stop,
                getString(ResourceIds2.stop_task),
                pendingIntent
            )
        )
    }

    private fun stopIfIdle() {
        if (bindCount == 0) {
            stopSelf()
        }
    }

    /**
     * Builds the first foreground notification: a determinate bar at 0 of 100, the task summary as
     * text, and the stop action. Tapping it opens the task's own pendingIntent if set; otherwise
     * it opens task.taskClass on top of its parent back stack.
     */
    private fun buildNotification(task: LongRunningTask): Notification {
        val builder = createNotificationBuilder()
        builder.setSmallIcon(DrawableRes.ic_task_running)

        val ticker = task.getDescription(applicationContext)

        builder.setTicker(ticker)
        builder.setContentTitle(ticker)
        builder.setContentText(task.summary)
        builder.setOngoing(true)
        builder.setProgress(100, 0, false)

        if (task.pendingIntent != null) {
            builder.setContentIntent(task.pendingIntent)
        } else {
            val intent = Intent(task.appContext, task.taskClass)

            val stackBuilder = TaskStackBuilder.create(applicationContext)
            stackBuilder.addParentStack(task.taskClass)
            stackBuilder.addNextIntent(intent)

            builder.setContentIntent(
                stackBuilder.getPendingIntent(
                    0,
                    DeviceUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
                )
            )
        }
        addStopAction(builder, task.taskId)
        return builder.build()
    }

    /**
     * Notification channels exist only from Android O on, so the channel is created only on those
     * versions. Every builder uses the same "lr_tasks" channel id.
     */
    private fun createNotificationBuilder(): NotificationCompat.Builder {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createChannel()
        }
        return NotificationCompat.Builder(this, "lr_tasks")
    }

    private var channelCreated = false

    /**
     * channelCreated limits creation to once per service instance. The channel has low importance
     * and no sound, so frequent progress updates do not alert the user.
     */
    private fun createChannel() {
        if (!channelCreated) {
            val nm = getNotificationManager()
            val name: CharSequence = getString(ResourceIds2.long_running_tasks)
            val mChannel =
                NotificationChannel("lr_tasks", name, NotificationManager.IMPORTANCE_LOW)
            mChannel.lightColor = Color.BLUE
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            mChannel.setSound(null, null)
            nm.createNotificationChannel(mChannel)
            channelCreated = true
        }
    }

    private fun getNotificationManager(): NotificationManager {
        return getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    private fun nextNotificationId(): Int {
        return ++notificationId
    }

    private var lastNotifyTime = 0L
    private var lastProgressTime = 0L

    /**
     * Shares lastNotifyTime with updateMessageNotification, so the two together post at most one
     * update per second. For example, progress 250 with total 1000 shows "250 / 1000" and a bar a
     * quarter full. Both values are narrowed to Int for setProgress.
     */
    private fun updateProgressNotification(task: LongRunningTask, progress: Long, total: Long) {
        val time = System.currentTimeMillis()
        // throttle notification update every second
        if (time - lastNotifyTime < 1000) return

        val builder = createNotificationBuilder()
        builder.setSmallIcon(StringResourceIds.stringResIdA)
        builder.setContentTitle(task.getDescription(applicationContext))
        builder.setContentText(progress.toString() + " / " + total)
        builder.setOngoing(true)
        builder.setSound(null)
        builder.setProgress(total.toInt(), progress.toInt(), false)
        addStopAction(builder, task.taskId)
        showNotification(task, builder)
        lastNotifyTime = time
    }

    /**
     * Posts under id 1234, the id passed to startForeground, so each update replaces the ongoing
     * task notification instead of adding a new one.
     */
    private fun showNotification(task: LongRunningTask, builder: NotificationCompat.Builder) {
        val intent = Intent(this, task.taskClass)
        // If the task has set up a separate notificationIntent use this instead.
        if (task.pendingIntent != null) {
            builder.setContentIntent(task.pendingIntent)
        } else {
            val stackBuilder = TaskStackBuilder.create(applicationContext)
            stackBuilder.addParentStack(task.taskClass)
            stackBuilder.addNextIntent(intent)
            builder.setContentIntent(
                stackBuilder.getPendingIntent(
                    0,
                    DeviceUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
                )
            )
        }
        getNotificationManager().notify(1234, builder.build())
    }

    /**
     * Used when no total is known: it shows an indeterminate bar (max 1, indeterminate true) with
     * the message text.
     */
    private fun updateMessageNotification(task: LongRunningTask, prgMsg: CharSequence) {
        val time = System.currentTimeMillis()
        // throttle notification update every second
        if (time - lastNotifyTime < 1000) return

        val builder = createNotificationBuilder()
        builder.setSmallIcon(StringResourceIds.stringResIdA)
        builder.setContentTitle(task.getDescription(applicationContext))
        builder.setContentText(prgMsg)
        builder.setOngoing(true)
        builder.setSound(null)
        builder.setProgress(1, 0, true)
        addStopAction(builder, task.taskId)
        showNotification(task, builder)
        lastNotifyTime = time
    }

    /**
     * Reports less than 1000 ms after the last accepted one are dropped whole: no notification, no
     * progressMap update and no callbacks. For example, with reports at 0, 400 and 1100 ms, the
     * one at 400 is lost. Otherwise it shows a count bar if a total was recorded, or a message bar
     * if the message is not blank. Callbacks receive the recorded total, or 100 when there is
     * none.
     */
    fun reportProgress(task: LongRunningTask, progress: Long, prgMsg: CharSequence) {
        AppLog.logDebug("LongRunningTaskService#reportProgress: $progress $prgMsg")
        val time = System.currentTimeMillis()

        if (time - lastProgressTime < 1000) return
        val taskId = task.taskId

        val total = totals[taskId] ?: 100
        if (totals.containsKey(taskId)) {
            updateProgressNotification(task, progress, total)
        } else if (!prgMsg.isBlank()) {
            updateMessageNotification(task, prgMsg)
        }
        progressMap[taskId] = progress

        // The finally block ensures finishBroadcast always pairs with beginBroadcast, even when
        // the loop throws; an unpaired begin would make the next beginBroadcast fail.
        synchronized(callbacks) {
            try {
                val n = callbacks.beginBroadcast()
                for (i in 0 until n) {
                    try {
                        callbacks.getBroadcastItem(i).onProgress(taskId, progress, total, prgMsg)
                    } catch (e: Exception) {
                        AppLog.logErrorTagged(e)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }
        // Updated only after a report gets through the throttle, so dropped calls do not push the
        // one-second window forward.
        lastProgressTime = time
    }

    /**
     * Records the total before reporting, so the zero report shown with the starting message
     * already takes the count-bar path. A total of -1 also marks the task as indeterminate.
     */
    fun startProgress(task: LongRunningTask, total: Long) {
        val taskId = task.taskId
        indeterminate[taskId] = total == -1L

        totals[taskId] = total
        reportProgress(task, 0, getString(StringRes.progress_starting))
    }


    override fun onCreate() {
        super.onCreate()
        // A single-thread executor means a new task always waits behind any earlier one, though
        // addTask allows only one active task anyway.
        execService = Executors.newSingleThreadExecutor()
        val pushNotificationIntentFilter = IntentFilter()
        pushNotificationIntentFilter.addAction("stop_Task")
        val receiver = StopTaskReceiver()
        stopReceiver = receiver
        // The receiver must be registered here because the notification's stop button delivers its
        // broadcasts to it; onDestroy unregisters it.
        DeviceUtils.registerReceiverCompat(
            this,
            receiver,
            pushNotificationIntentFilter
        )
    }

    override fun onBind(intent: Intent?): IBinder {
        bindCount++
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        bindCount--
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (stopReceiver != null) unregisterReceiver(stopReceiver)
        execService.shutdown()
        // Removes only the ongoing notification; result notifications posted under other ids stay.
        getNotificationManager().cancel(1234)
        super.onDestroy()
    }

    /**
     * Implements the interface called by clients.
     */
    inner class TaskBinder : LongRunningTaskService2.Stub() {

        /**
         * The service's only task slot. addTask fills it again once the previous task is no longer
         * running.
         */
        private var currentTask: LongRunningTask? = null
        /**
         * Holds the exception from the last addTask that failed during setup.
         */
        private var lastError: Exception? = null

        /**
         * Returns the task only while it reports running, so a finished task is hidden even though
         * it stays in the slot.
         */
        override fun getTask(): LongRunningTask? {
            return if (currentTask != null && currentTask?.isRunning == true) currentTask else null
        }

        /**
         * Cancels only when the id matches the current task, then drops foreground status and
         * removes the notification. It returns false when there is no task or the id differs.
         */
        override fun cancel(taskId: String): Boolean {
            if (currentTask != null && currentTask?.taskId == taskId) {
                currentTask?.cancel2()
                this@LongRunningTaskService.stopForeground(true)

                return true
            }

            return false
        }

        /**
         * Returns 1 when started, -1 if setup threw (the slot is cleared), and -2 if another task
         * is still running. startService makes the service started and not just bound, so it keeps
         * running after clients unbind. The task is attached, stored and marked Running before
         * startForeground and execute, so clients see it as running before its code starts.
         */
        override fun addTask(task: LongRunningTask): Int {
            return if (currentTask == null || currentTask?.isRunning == false) {
                val intent = Intent(applicationContext, LongRunningTaskService::class.java)
                this@LongRunningTaskService.startService(intent)

                try {
                    task.progress = System.currentTimeMillis()
                    task.attachService(this@LongRunningTaskService)
                    currentTask = task
                    task.state = LongRunningTask.TaskState.Running
                    val notification = buildNotification(task)
                    this@LongRunningTaskService.startForeground(1234, notification)

                    notifyCallbacksStarted(task)
                    execService.execute(task)
                    1
                } catch (e: Exception) {
                    lastError = e
                    currentTask = null
                    -1
                }
            } else {
                -2
            }
        }

        override fun isTaskRunning(id: String): Boolean {
            return id == currentTask?.taskId && currentTask?.isRunning == true
        }

        override fun registerCallback(cb: LongRunningTaskServiceCallback) {
            callbacks.register(cb)
        }

        override fun unregisterCallback(cb: LongRunningTaskServiceCallback) {
            callbacks.unregister(cb)
        }

        /**
         * The expression compares both states by safe call, so with no current task neither
         * comparison matches the null state.
         */
        override fun hasRunningTasks(): Boolean {
            return currentTask?.state != LongRunningTask.TaskState.AwaitingTermination && currentTask?.state != LongRunningTask.TaskState.Running
        }
    }

    /**
     * Finishes the task with a message given as string resource.
     */
    fun finishTaskWithResource(task: LongRunningTask, msgResId: Int, success: Boolean) {
        // Resolves the string resource and hands off to finishTask.
        finishTask(task, getString(msgResId), success)
    }

    /**
     * Marks the task as finished, shows a result notification and notifies the attached callbacks.
     */
    fun finishTask(task: LongRunningTask, msg: String, success: Boolean) {
        // Marks the task Finished first, then replaces the ongoing notification with a result
        // notification under a fresh id. Next it broadcasts onResult, drops foreground status and
        // stops the service if no client is bound.
        task.state = LongRunningTask.TaskState.Finished

        val nm = getNotificationManager()
        nm.cancel(1234)

        val builder = NotificationCompat.Builder(this, "lr_tasks")
            .setSmallIcon(StringResourceIds.stringResIdA)
        builder.setContentTitle(task.getDescription(applicationContext))
        builder.setContentText(msg)

        if (task.pendingIntent == null) {
            val intent = Intent(task.appContext, task.taskClass)
            val stackBuilder = TaskStackBuilder.create(applicationContext)
            stackBuilder.addParentStack(task.taskClass)
            stackBuilder.addNextIntent(intent)
            // FLAG_ONE_SHOT lets the result notification's tap intent be used once; setAutoCancel
            // below removes the notification when it is tapped.
            builder.setContentIntent(
                stackBuilder.getPendingIntent(
                    0,
                    DeviceUtils.withImmutableFlag(PendingIntent.FLAG_ONE_SHOT)
                )
            )
        } else {
            builder.setContentIntent(task.pendingIntent)
        }

        builder.setAutoCancel(true)
        nm.notify(nextNotificationId(), builder.build())

        synchronized(callbacks) {
            try {
                val n = callbacks.beginBroadcast()
                for (i in 0 until n) {
                    try {
                        callbacks.getBroadcastItem(i).onResult(task.taskId, msg, success)
                    } catch (e: Exception) {
                        AppLog.logErrorTagged(e)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }
        stopForeground(true)
        stopIfIdle()
    }

    /**
     * Sends the newly added task to every callback through onTaskUpdate, with the same locking and
     * per-callback error handling as the other broadcasts.
     */
    private fun notifyCallbacksStarted(task: LongRunningTask) {
        synchronized(callbacks) {
            try {
                val n = callbacks.beginBroadcast()
                for (i in 0 until n) {
                    try {
                        callbacks.getBroadcastItem(i).onTaskUpdate(task)
                    } catch (e: Exception) {
                        AppLog.logErrorTagged(e)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }
    }

    /**
     * Handles stop-button broadcasts by cancelling the task named in the "task_id" extra; a
     * missing extra or a null intent is ignored. RemoteException is caught because cancel is
     * declared on the binder interface.
     */
    private inner class StopTaskReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (binder == null || intent == null) return

            try {
                when (intent.action) {
                    "stop_Task" -> {
                        intent.getStringExtra("task_id")?.let { taskId ->
                            binder.cancel(taskId)
                        }
                    }

                    else -> null
                }
            } catch (e: RemoteException) {
                AppLog.logErrorTagged(e)
            }
        }
    }

}
