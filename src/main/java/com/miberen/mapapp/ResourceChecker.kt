package com.miberen.mapapp

import android.content.Context
import androidx.fragment.app.FragmentActivity
import java.io.File

/**
 * Interface to allow checking external resources.
 */
interface ResourceChecker {

    /**
     * Enum for the possible check results.
     */
    enum class CheckResult {
        Ok,

        Warn,

        Error;

        /**
         * Each constant maps to a fixed string, so renaming a constant does not change the text
         * this returns.
         */
        override fun toString(): String {
            return when (this) {
                Ok -> "Ok"
                Warn -> "Warn"
                Error -> "Error"
            }
        }
    }

    /**
     * A public name and an internal one; the internal name defaults to the public one.
     */
    class NamePair(val `public`: String, val intern: String = `public`) {
        companion object
    }

    val isAvailable: Boolean

    val isEnabled: Boolean

    val isRequired: Boolean

    /**
     * Together with getTargetDirPath, this names the file that check inspects.
     */
    fun getFileName(context: Context): String

    fun getTargetDirPath(context: Context): String

    fun getStatusIcon(ok: Boolean): Int

    /**
     * Checks the given file and returns the result.
     */
    fun check(activity: FragmentActivity, file: File): CheckResult
}
