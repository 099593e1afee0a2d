/*
 * Base for one-shot background tasks: check times the subclass's run, records whether it succeeded
 * and keeps an active flag set while it runs. The title and summary read those flags. Since active
 * starts true, they show the progress label before and during the run. Afterwards they show the
 * stored result message, or a done or unknown string picked by the success flag. An exception from
 * run is logged and stored as a formatted error message, and the task reports TaskState.Error. The
 * done flag is set however run ends, so isAvailable turns true only once the first check call has
 * finished.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.BackgroundTask.TaskState
import com.miberen.mapapp.BackgroundTask.TaskMessage
import com.miberen.mapapp.R.drawable as IconIds
import com.miberen.mapapp.R.string as StringRes
import app.util.AppLog
import app.util.ErrorFormatter
import java.io.File

abstract class AbstractTask(
    ctx: Context,
    private val label: TaskMessage,
    private val progressLabel: String = ctx.getString(StringRes.defaultProgressLabel)
) : BackgroundTask {

    private var success = false
    private var done = false
    private var elapsedMillis: Long = 0
    private var result: TaskMessage? = null
    private var active = true

    /**
     * Cases are tested in order. A running or not yet run task shows the label plus the progress
     * label. A successful one shows the bare label. Anything else shows the label, the unknown
     * string and an exclamation mark.
     */
    override fun getTitle(ctx: Context): String {
        return if (isEnabled2()) {
            label.first + " : " + progressLabel
        } else if (isRequired()) {
            label.first
        } else {
            label.first + " : " + ctx.getString(StringRes.statusUnknown) + "!"
        }
    }

    override fun isAvailable(): Boolean {
        return done
    }

    /**
     * setActive(true) runs before run and setActive(false) runs in finally, so an overriding
     * setter always sees both transitions. When run throws, setSuccess is not called, so success
     * keeps its earlier value, and elapsedMillis is not updated.
     */
    override fun check(ctx: FragmentActivity, cacheRootDir: File): TaskState {
        var result: TaskState = TaskState.Error
        setActive(true)
        try {
            val t = System.currentTimeMillis()
            result = run(ctx, cacheRootDir)
            setSuccess(result != TaskState.Error)
            elapsedMillis = System.currentTimeMillis() - t
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            val errTitle = ctx.getString(StringRes.errorTitle)
            val msg = ErrorFormatter.format(e, errTitle)
            // The local result shadows the field here, so this.result is needed to keep the error
            // text for getSummary.
            this.result = TaskMessage(msg)
            result = TaskState.Error
        } finally {
            done = true
            setActive(false)
        }
        return result
    }

    /**
     * Returns a drawable id for a success or failure icon, chosen only by the argument and not by
     * the task's stored success flag.
     */
    override fun getMessageRes(success: Boolean): Int {
        return if (success) IconIds.iconSuccess else IconIds.iconFailure
    }

    /**
     * After the run, the stored result's first text takes priority. Only when there is no result,
     * or its text is null, does it fall back to the done or unknown string, chosen by the success
     * flag.
     */
    override fun getSummary(ctx: Context): String {
        if (isEnabled2()) {
            return progressLabel
        } else {
            val r = result
            if (r != null) {
                val s = r.first
                if (s != null) return s
            }
            return ctx.getString(if (isRequired()) StringRes.doneLabel else StringRes.statusUnknown)
        }
    }

    override fun isRequired(): Boolean {
        return success
    }

    override fun isEnabled2(): Boolean {
        return active
    }

    fun getResult(): TaskMessage? {
        return result
    }

    fun getLabel(): TaskMessage {
        return label
    }

    fun setResult(value: TaskMessage?) {
        result = value
    }

    abstract fun run(ctx: FragmentActivity, cacheRootDir: File): TaskState

    open fun setActive(active: Boolean) {
        this.active = active
    }

    open fun setSuccess(success: Boolean) {
        this.success = success
    }

    open fun prepare(ctx: FragmentActivity, cacheRootDir: File) {}

}
