package com.miberen.mapapp

import android.content.Context
import androidx.fragment.app.FragmentActivity
import java.io.File

/**
 * A step the system check runs in the background ([AbstractTask], [ProVersionChecker]): a title and summary to list,
 * [check] off the main thread (then [AbstractTask.prepare] on the main thread with the outcome known).
 */
interface BackgroundTask {

    /** A text to show and its internal form (defaults to the shown one). */
    class TaskMessage(val first: String, val second: String = first)

    enum class TaskState { Ok, Warn, Error }

    fun getTitle(ctx: Context): String

    fun getSummary(ctx: Context): String

    /** Whether the task has run. */
    fun isAvailable(): Boolean

    /** Whether the last run succeeded. */
    fun isRequired(): Boolean

    /** Whether the task is running. */
    fun isEnabled2(): Boolean

    fun getMessageRes(success: Boolean): Int

    fun check(ctx: FragmentActivity, cacheRootDir: File): TaskState
}
