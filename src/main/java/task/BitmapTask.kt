package task

import android.graphics.Bitmap
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Makes a bitmap off the main thread and hands it back on the main thread while the activity lives. */
abstract class BitmapTask(private val fragAct: FragmentActivity) {

    protected abstract fun doInBackground(): Bitmap?

    var result: Bitmap? = null
        private set

    open fun onResult(result: Bitmap?) {
        this.result = result
    }

    fun execute() {
        fragAct.lifecycleScope.launch {
            onResult(withContext(Dispatchers.Default) { doInBackground() })
        }
    }
}
