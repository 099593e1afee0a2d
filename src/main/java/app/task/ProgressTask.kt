package app.task

import android.app.ProgressDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Background work started from a screen: [doInBackground] runs off the main thread, [onPostExecute] gets its result
 * on the main thread while the screen lives. With [showProgress] a progress dialog is shown meanwhile.
 *
 * @param activity the screen the task belongs to.
 * @param cancelable whether the progress dialog may be cancelled.
 * @param showProgress whether a progress dialog is shown.
 */
abstract class ProgressTask<P, Pr, R>(
    private val activity: FragmentActivity,
    private val cancelable: Boolean,
    private val showProgress: Boolean,
) {

    abstract fun doInBackground(vararg params: P): R

    open fun onPostExecute(result: R?) {}

    /** The progress dialog while the task runs (with [showProgress]). */
    @Suppress("DEPRECATION")
    protected var dialog: ProgressDialog? = null
        private set

    /** The screen the task belongs to. */
    protected fun hostActivity(): FragmentActivity = activity

    /** Runs on the main thread before [doInBackground]. */
    open fun onPreExecute() {}

    /** Runs on the main thread for each [publishProgress]. */
    open fun onProgressUpdate(vararg values: Pr) {}

    /** Called from [doInBackground]: hands [values] to [onProgressUpdate] on the main thread. */
    protected fun publishProgress(vararg values: Pr) {
        activity.lifecycleScope.launch(Dispatchers.Main) { onProgressUpdate(*values) }
    }

    @Suppress("DEPRECATION")
    fun execute(vararg params: P) {
        val dialog = if (showProgress) ProgressDialog(activity).apply {
            isIndeterminate = true
            setCancelable(cancelable)
            show()
        } else null
        this.dialog = dialog
        onPreExecute()
        activity.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { doInBackground(*params) }
            dialog?.dismiss()
            onPostExecute(result)
        }
    }
}
