/*
 * Runs the start-up checks in a fixed order on the view model's coroutine scope, memory first and
 * then the cache directory, and publishes each step through three LiveData fields: progress, a
 * status text and the final state. The first failing check ends the run with its own state, and
 * state becomes Ok only when both checks pass. The recovery and licence flags are plain holders
 * that the caller sets and reads, and the checks never consult them.
 */
package com.miberen.mapapp

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.util.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Runs the start-up checks of [MapAppStartActivity2] (memory, cache directory) and reports
 * the progress, a status text and the outcome.
 */
class StartViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Outcome of the start-up checks.
     */
    enum class StartState {
        Running, WarningLowMemory, ErrorCacheDirNotWritable, Ok
    }

    /**
     * The values posted are 3, 6 and 10 in that order, and 10 is reached only when every check
     * passed.
     */
    val progress = MutableLiveData<Int>()
    val status = MutableLiveData<String>()
    val state = MutableLiveData<StartState>()

    private var recoveryMode = false
    private var licenseRequired = false

    fun setRecoveryMode(recovery: Boolean) {
        recoveryMode = recovery
    }

    fun isRecoveryMode(): Boolean = recoveryMode

    fun setLicenseRequired(required: Boolean) {
        licenseRequired = required
    }

    /**
     * The first start is the one where the licence has not been accepted yet.
     */
    fun isFirstStart(): Boolean = licenseRequired

    /**
     * Run the checks; the result is posted to [state].
     */
    fun continueStartup() {
        val ctx: Context = getApplication()
        // Set before the coroutine starts, so an observer sees Running even before the first check
        // has begun.
        state.value = StartState.Running
        viewModelScope.launch {
            progress.value = 3
            status.value = ctx.getString(R.string.start_check_memory)
            // The check itself runs off the main thread, while viewModelScope resumes on the main
            // dispatcher, which is why the LiveData fields can be set with value rather than
            // postValue.
            val lowMemory = withContext(Dispatchers.Default) { isLowMemory(ctx) }
            if (lowMemory) {
                state.value = StartState.WarningLowMemory
                return@launch
            }

            progress.value = 6
            status.value = ctx.getString(R.string.start_check_cache_dir)
            val writable = withContext(Dispatchers.IO) { isCacheDirWritable(ctx) }
            if (!writable) {
                state.value = StartState.ErrorCacheDirNotWritable
                return@launch
            }

            progress.value = 10
            status.value = ctx.getString(R.string.start_ready)
            state.value = StartState.Ok
        }
    }

    private fun isLowMemory(ctx: Context): Boolean {
        // When the service can't be obtained, memory counts as sufficient and start-up goes on.
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val memInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memInfo)
        return memInfo.lowMemory
    }

    private fun isCacheDirWritable(ctx: Context): Boolean {
        // A missing directory is created first, and it counts as writable only if it exists
        // afterwards and canWrite holds. Any exception is logged and counts as not writable.
        return try {
            val cacheDir: File = AppHelper.getBaseCacheDir(ctx)
            (cacheDir.isDirectory || cacheDir.mkdirs()) && cacheDir.canWrite()
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            false
        }
    }
}
