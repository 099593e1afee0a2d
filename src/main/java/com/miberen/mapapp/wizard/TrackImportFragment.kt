/*
 * Runs one import of tracks, waypoints or routes from a URI on an AsyncTask inside a retained
 * fragment, so the work survives the host activity being recreated. onCreate reads the task type,
 * URI, name and generalize flag from the arguments and starts the matching task at once. Each task
 * reports its start, throttled progress, cancellation and result to the activity through
 * ImportListener, which is bound in onAttach and cleared in onDetach. A result that finishes while
 * no activity is attached is parked in pendingResult and handed over on the next onAttach.
 */
package com.miberen.mapapp.wizard

import android.app.Activity
import android.content.res.Resources
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.Fragment
import app.db.RouteDatabase
import app.db.TrackDatabase
import app.db.WayPointRepository
import app.kml.ImportCallback
import app.util.AppLog
import com.miberen.mapapp.FileShareHelper
import com.miberen.mapapp.ImportOptions
import com.miberen.mapapp.R.string as StringRes

/**
 * Runs certain import tasks in a retained background mode so we can change the screen without interfering the ongoing
 * import process.
 */
@StabilityInferred(parameters = 0)
class TrackImportFragment : Fragment() {

    /**
     * Where to report import progress and import results to.
     */
    interface ImportListener {
        fun onImportStarted(sourceId: Int): Unit
        fun onImportProgress(sourceId: Int, progress: ProgressInfo)
        fun onImportCancelled(sourceId: Int): Unit
        /**
         * importType is 1 for tracks, 2 for waypoints and 4 for routes, as chosen in onCreate.
         */
        fun onImportResult(sourceId: Int, importType: Int, result: ImportResult)
    }

    /**
     * Outcome of one import: on success resultId holds the first imported id; on failure success
     * is false, resultId is -1 and errorMessage gives the reason, which may be null when the
     * caught exception had no message.
     */
    open class ImportResult {
        var success: Boolean = false
        var resultId: Long = -1L
            private set
        var errorMessage: String? = null

        /**
         * Leaves success false and resultId at -1.
         */
        constructor()
        constructor(success: Boolean, resultId: Long) {
            this.success = success
            this.resultId = resultId
            this.errorMessage = null
        }

        constructor(errorMessage: String?) {
            this.resultId = -1L
            this.success = false
            this.errorMessage = errorMessage
        }

    }

    private var resources: Resources? = null
    private var listener: ImportListener? = null
    private var generalizeRoute = false
    private var importUri: Uri? = null

    /**
     * Holds a finished result while no listener is attached; onAttach reports it with source id 2,
     * the same source id every task here uses.
     */
    class PendingResult(val importType: Int, val result: ImportResult) {
        private val sourceId = 2
    }

    private var pendingResult: PendingResult? = null

    /**
     * Set once in onCreate and kept across activity recreation because the fragment is retained.
     */
    private var task: ImportTask? = null

    /**
     * The host activity must implement ImportListener, or the cast throws ClassCastException. Any
     * result finished while detached is reported here and then cleared, so it is sent only once.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        listener = activity as ImportListener

        pendingResult?.let {
            listener?.onImportResult(2, it.importType, it.result)
        }
        pendingResult = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resources = getResources()

        arguments?.let {
            if (it.containsKey("import.task.type") && it.containsKey("import.uri")) {
                // Keeps this fragment instance, and with it the running task and its inner-class
                // references, across activity recreation.
                retainInstance = true

                importUri = it.getParcelable("import.uri")

                if (it.containsKey("import.task.route.generalize")) {
                    generalizeRoute = it.getBoolean("import.task.route.generalize")
                }

                // Bundle.getInt returns 0 when the key is absent, so a missing type falls to the
                // else branch and starts a waypoint import.
                val importType = it.getInt("import.task.import_type")
                val importName = it.getString("import.task.import_name") ?: ""

                // import types: 1 = tracks, 2 = waypoints, 4 = routes
                task = when (importType) {
                    1 -> TrackImportTask(importName)
                    2 -> WaypointImportTask(importName)
                    // Only route imports use the generalize flag, which stays false unless the
                    // arguments set it.
                    4 -> RouteImportTask(importName, generalizeRoute)
                    else -> WaypointImportTask(importName)
                }.apply { execute() }
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Only the first id is reported: ids [17, 18] give success with resultId 17, while null or
     * empty gives the noDataImported message.
     */
    private fun createResult(ids: LongArray?): ImportResult {
        return if (ids != null && ids.isNotEmpty())
            ImportResult(true, ids[0])
        else
            ImportResult(getString(StringRes.noDataImported))
    }

    class ProgressInfo() {
        var count = 0
        var message: String? = null
    }

    /**
     * sourceType goes to every listener call (2 for each subclass here); importType picks which
     * imported item kinds count as progress. onPreExecute, onProgressUpdate and onCancelled run on
     * the main thread and forward to whichever listener is attached at that moment.
     */
    private abstract inner class ImportTask(protected val sourceType: Int, protected val importType: Int) :
        AsyncTask<Void, ProgressInfo, ImportResult>() {

        protected val progressCallback = object : ImportCallback {
            override fun onItemImported(item: ImportCallback.ImportItemKind) {

                // Counts Waypoint for waypoint imports, Tracksegment or Track for track imports,
                // and Route or Track for route imports; other kinds leave the count unchanged.
                val countItem =
                    (importType == 2 && item == ImportCallback.ImportItemKind.Waypoint
                            || importType == 1
                            && (item == ImportCallback.ImportItemKind.Tracksegment || item == ImportCallback.ImportItemKind.Track)
                            || importType == 4
                            && (item == ImportCallback.ImportItemKind.Route || item == ImportCallback.ImportItemKind.Track))
                if (countItem) {
                    progress.count++
                    val now = System.currentTimeMillis()
                    // Publishes at most once per 500 ms. Because lastUpdate starts at 0, the first
                    // counted item at time t publishes count 1; items at t+200 and t+400 only
                    // raise the count, and an item at t+600 publishes count 4.
                    if (now - lastUpdate > 500) {
                        // The same ProgressInfo instance is published every time, so its count
                        // keeps growing after the listener has received it.
                        this@ImportTask.publishProgressInfo(progress)
                        lastUpdate = now
                    }
                }
            }

            // the progress info this reporter counts and publishes
            private var progress = ProgressInfo()

            // when was the last update published?
            private var lastUpdate = 0L
        }

        /**
         * Wraps AsyncTask's protected publishProgress so the anonymous callback object can reach
         * it.
         */
        protected fun publishProgressInfo(vararg infos: ProgressInfo) {
            publishProgress(*infos)
        }

        /**
         * Forwards only the first value; each publish in this class passes exactly one.
         */
        protected fun reportProgress(vararg pInfo: ProgressInfo) {
            listener?.onImportProgress(sourceType, pInfo[0])
        }

        override fun onCancelled() {
            listener?.onImportCancelled(sourceType)
        }

        override fun onPreExecute() {
            listener?.onImportStarted(sourceType)
        }

        override fun onProgressUpdate(vararg values: ProgressInfo) {
            reportProgress(*values)
        }

    }

    private inner class WaypointImportTask(private val importName: String) : ImportTask(
        2,
        2
    ) {

        /**
         * Detects the file format from the URI first. An unrecognised format yields the
         * unknownFormat message without importing, and any exception is logged and turned into a
         * failed result carrying its message.
         */
        override fun doInBackground(vararg params: Void?): ImportResult {
            val ctx = requireContext()
            val repo = WayPointRepository.getOrCreate(ctx.applicationContext)
            try {
                val format = FileShareHelper.formatFromUri(ctx.applicationContext, importUri!!)
                format?.let { it ->
                    val ids =
                        repo.importWayPoints(ctx.applicationContext, it, importUri!!, importName, progressCallback, null)
                    return createResult(ids)
                }

                return ImportResult(getString(StringRes.unknownFormat))
            } catch (e: Exception) {
                AppLog.logError(e)
                return ImportResult(e.localizedMessage)
            }
        }

        /**
         * Runs on the main thread after doInBackground returns.
         */
        override fun onPostExecute(result: ImportResult) {
            deliverResult(result)
        }

        /**
         * When no activity is attached, the result is parked in pendingResult for onAttach to
         * deliver; a later park replaces an earlier one.
         */
        private fun deliverResult(result: ImportResult) {
            if (listener != null) {
                listener?.onImportResult(sourceType, importType, result)
            } else {
                pendingResult = PendingResult(importType, result)
            }
        }
    }

    private inner class TrackImportTask(private val importName: String) : ImportTask(
        2,
        1
    ) {

        override fun doInBackground(vararg params: Void?): ImportResult {
            try {
                val ctx = requireContext()
                val db = TrackDatabase.getOrCreate(ctx.applicationContext)
                val format = FileShareHelper.formatFromUri(ctx.applicationContext, importUri!!)
                if (format != null) {
                    val ids =
                        db.importTrack(ctx.applicationContext, format, importUri!!, importName, progressCallback, null)
                    return createResult(ids)
                }
                return ImportResult(getString(StringRes.unknownFormat))
            } catch (e: OutOfMemoryError) {
                AppLog.logError(e)
                return ImportResult(e.localizedMessage)
            } catch (e: Exception) {
                AppLog.logError(e)
                return ImportResult(e.localizedMessage)
            }
        }

        override fun onPostExecute(result: ImportResult) {
            deliverResult(result)
        }

        private fun deliverResult(result: ImportResult) {
            if (listener != null) {
                listener?.onImportResult(sourceType, importType, result)
            } else {
                pendingResult = PendingResult(importType, result)
            }
        }
    }

    private inner class RouteImportTask(private val importName: String, private val generalize: Boolean) : ImportTask(
        2,
        4
    ) {

        override fun doInBackground(vararg params: Void?): ImportResult {
            val ctx = requireContext()
            val db = RouteDatabase.getOrCreate(ctx.applicationContext)
            // Passes the generalize flag from the arguments to the route import through
            // ImportOptions.
            val importOptions = ImportOptions().apply {
                this.generalize = this@RouteImportTask.generalize
            }
            try {
                val format = FileShareHelper.formatFromUri(ctx.applicationContext, importUri!!)
                if (format != null) {
                    val ids = db.importRoute(ctx.applicationContext, format, importUri!!, importName, progressCallback, importOptions)
                    return createResult(ids)
                }
                return ImportResult(getString(StringRes.unknownFormat))
            } catch (e: Exception) {
                AppLog.logError(e)
                return ImportResult(e.localizedMessage)
            }
        }

        override fun onPostExecute(result: ImportResult) {
            deliverResult(result)
        }

        /**
         * Same hand-off as the other tasks: straight to the listener, or parked until onAttach.
         */
        private fun deliverResult(result: ImportResult) {
            if (listener != null) {
                listener?.onImportResult(sourceType, importType, result)
            } else {
                pendingResult = PendingResult(importType, result)
            }
        }
    }

    companion object {
        const val STABILITY_BITS = 8
    }
}
