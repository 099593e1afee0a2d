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

    @Suppress("DEPRECATION")
    fun execute(vararg params: P) {
        val dialog = if (showProgress) ProgressDialog(activity).apply {
            isIndeterminate = true
            setCancelable(cancelable)
            show()
        } else null
        activity.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { doInBackground(*params) }
            dialog?.dismiss()
            onPostExecute(result)
        }
    }
}
