/*
 * Fetches one way point by id off the main thread, opens an HTTP connection to a URL built from
 * it, and shows the response status in a toast. ProgressTask drives the steps: doInBackground
 * publishes steps 1 and 2, onProgressUpdate turns them into dialog messages, and onPostExecute
 * reports either the status or the stored error.
 */
package photogrid

import android.content.Context
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.WebApiClient
import app.db.WayPointRepository
import app.task.ProgressTask
import app.util.AppLog
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class WayPointExportTask(ctx: FragmentActivity) : ProgressTask<Long?, Int?, HttpURLConnection?>(ctx, false, false) {

    private val appCtx: Context
    /**
     * Set only by an IOException in doInBackground; onPostExecute reads it afterwards on the main
     * thread.
     */
    private var error: Exception? = null

    init {
        appCtx = ctx.applicationContext
    }

    override fun doInBackground(vararg params: Long?): HttpURLConnection? {
        // Returns null when no id is given, so onPostExecute shows nothing.
        if (params.isEmpty()) {
            return null
        }

        try {
            publishProgress(1)
            val wp = WayPointRepository.getInstance(hostActivity()).getWayPoint(params[0]!!)

            publishProgress(2)
            val uc = URL(WebApiClient.buildWayPointUrl(appCtx, wp!!)).openConnection() as HttpURLConnection
            // Reading the code here sends the request off the main thread. The second read in
            // onPostExecute then returns the stored code.
            uc.responseCode
            return uc

        } catch (e: IOException) {
            error = e
            AppLog.logErrorTagged(e)
        }

        return null
    }

    override fun onPostExecute(result: HttpURLConnection?) {
        super.onPostExecute(result)

        if (result != null) {
            try {
                val code = result.responseCode
                Toast.makeText(hostActivity(), "Statuscode $code", Toast.LENGTH_SHORT).show()

            } catch (e: IOException) {
                AppLog.logErrorTagged(e)
            }

        }

        error?.let {
            Toast.makeText(hostActivity(), it.localizedMessage, Toast.LENGTH_LONG).show()
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
    }

    override fun onProgressUpdate(vararg values: Int?) {
        // Step 1 shows "Exporting..."; every other step shows "Uploading...".
        val step = values[0]!!
        val dialog = dialog
        dialog?.setMessage(if (step == 1) "Exporting..." else "Uploading...")
    }
}
