/*
 * Takes one geo file handed in by an Intent, analyses it in the background, shows what it holds
 * and then starts an import of the chosen kind. onCreate reads the URI, initialises the billing
 * overlay and, once that reports success, runs LoadTask, whose format reader fills an
 * AnalyzeDataCollector. The wrapped result reaches applyAnalysis, which sets the name field, the
 * three radio buttons and the feature grid. The Import button adds a TrackImportFragment, and the
 * ImportListener methods here drive a progress fragment and finally open the matching list screen.
 * The analysis result is parcelled into the saved state so a recreated activity redraws the screen
 * without reading the file again.
 */
package com.miberen.mapapp.wizard

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.GridLayoutAnimationController
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.BillingTypes
import com.miberen.mapapp.FileShareHelper
import com.miberen.mapapp.FileShareHelper.ExportFormat
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.R
import com.miberen.mapapp.TextHelper
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import com.miberen.mapapp.xml.AnalyzeDataCollector
import com.miberen.mapapp.R.string as AppResources
import app.dialogs.ConfirmDialog
import app.dialogs.ProgressDialogFragment
import app.kml.AtloWaypointImporter
import app.kml.CsvWayPointImporter
import app.kml.GpxReader
import app.kml.ImportCallback
import app.kml.KmlReader
import app.kml.KmzReader
import app.kml.TcxTrackParser
import com.miberen.mapapp.R.anim as AnimRes
import com.miberen.mapapp.R.string as StringRes
import app.util.AppLog
import app.util.DeviceUtils
import app.util.DialogHelper
import app.util.ScreenHelper
import kotlin.math.roundToInt

/**
 * Supports importing data using an Intent.
 */
class ImportGeoDataActivity : AppCompatActivity(), TrackImportFragment.ImportListener {

    /**
     * simple container class for features
     */
    class FeatureItem(val name: String, val checked: Boolean = true, val bold: Boolean = false)

    /**
     * Outcome of one analysis: either a success holding the filled collector and the file URI, or
     * an error built from an exception with both left null. Every accessor falls back to 0, false
     * or null when the collector is null, so an error result reads as dataType 0 with no counts.
     * It is Parcelable so that onSaveInstanceState can keep it across recreation.
     */
    private class AnalyzeTaskResult : TrackImportFragment.ImportResult, Parcelable {

        /**
         * Null for an error result and for a parcel whose collector flag was 0; isImportable and
         * every count depend on it.
         */
        private val collector: AnalyzeDataCollector?
        private val fileUri: Uri?

        constructor(dCol: AnalyzeDataCollector, uri: Uri) : super(true, -1) {
            // The collector is kept by reference, so this is the same object the reader in
            // LoadTask filled.
            this.collector = dCol
            this.fileUri = uri
        }

        /**
         * The message is the localized message, or the plain message when that is null, and stays
         * null if the exception carries neither.
         */
        constructor(e: Exception) : super(e.localizedMessage ?: e.message) {
            this.collector = null
            this.fileUri = null
        }

        /**
         * Reads the fields in the order writeToParcel writes them, reading the URI and the
         * collector only when the int flag before each is positive.
         */
        constructor(parcel: Parcel) : super() {
            errorMessage = parcel.readString()
            success = parcel.readInt() > 0
            if (parcel.readInt() > 0) {
                fileUri = parcel.readParcelable(AnalyzeTaskResult::class.java.classLoader)
            } else {
                fileUri = null
            }
            if (parcel.readInt() > 0) {
                collector = parcel.readParcelable(AnalyzeTaskResult::class.java.classLoader)
            } else {
                collector = null
            }
        }

        /**
         * True only when a collector exists and reports data; applyAnalysis uses it to enable the
         * Import button for premium users.
         */
        fun isImportable() = collector?.hasData() ?: false

        fun analysisCollector() = collector
        fun containerName() = collector?.containerElement
        fun trackName() = collector?.trackName
        fun lastWaypointName() = collector?.lastWaypointName
        /**
         * Maximum for the import progress bar: segments plus one for dataType 1 or 3, the waypoint
         * count for 2, and 2 for any other type; with no collector it is 0. Example: dataType 1
         * with segmentCount 3 gives 4.
         */
        fun totalCount(): Int {
            collector?.also { dc ->
                return when (dc.dataType) {
                    1, 3 -> dc.segmentCount + 1
                    2 -> dc.waypointCount
                    else -> 2
                }
            }
            return 0
        }

        fun containerCount() = collector?.containerCount ?: 0
        fun pointCount() = collector?.trackPointCount ?: 0
        fun segmentCount() = collector?.segmentCount ?: 0
        fun dataType() = collector?.dataType ?: 0
        fun uri() = fileUri
        /**
         * Reads the collector's waypointCount; suggestedName, describeResult, showFeatureList and
         * applyAnalysis all use it as the count behind the waypoint choice.
         */
        fun trackCount() = collector?.waypointCount ?: 0
        fun containsAccuracies() = collector?.containsAccuracies ?: false
        fun containsAltitudes() = collector?.containsAltitudes ?: false
        fun containsSpeeds() = collector?.containsSpeeds ?: false
        fun containsTimes() = collector?.containsTimes ?: false
        fun hasWaypointFlag() = collector?.waypointFlag ?: false

        /**
         * Writes errorMessage, success as 0 or 1, a presence flag and the URI, then a presence
         * flag and the collector.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(dest) {
                writeString(errorMessage)
                writeInt(if (success) 1 else 0)
                writeInt(if (fileUri != null) 1 else 0)
                writeParcelable(fileUri, 0)
                writeInt(if (collector == null) 0 else 1)
                writeParcelable(collector, 0)
            }
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<AnalyzeTaskResult> {
                override fun createFromParcel(parcel: Parcel) = AnalyzeTaskResult(parcel)

                override fun newArray(size: Int) = arrayOfNulls<AnalyzeTaskResult>(size)
            }
        }
    }

    /**
     * Class for data analysis.
     */
    private inner class LoadTask(private val uri: Uri) :
        AsyncTask<Void, Void, AnalyzeTaskResult>() {
        /**
         * One collector per task; the reader chosen in doInBackground fills it and the successful
         * result wraps this same instance.
         */
        private val collector = AnalyzeDataCollector()
        /**
         * Progress callback handed to every reader; set once in init.
         */
        private val callback: ImportCallback
        /**
         * Name guessed from the URI before analysis; onPostExecute falls back to the
         * describeResult title only when this stayed null.
         */
        private var lastSuggestedName: String? = null
        /**
         * Set in doInBackground once the format is known and read in onPostExecute for the
         * fallback title; stays null when the format cannot be determined.
         */
        private var fileType: ExportFormat? = null

        init {
            callback = ImportProgressCounter(this@ImportGeoDataActivity)
        }

        /**
         * Runs on the main thread before the analysis: locks the screen orientation, shows the
         * loading status, pre-fills the name from the URI and adds the loading progress fragment.
         */
        override fun onPreExecute() {
            // The lock stays on until onPostExecute releases it.
            ScreenHelper.updateOrientationLock(this@ImportGeoDataActivity, true)

            // Failures while setting the status or the name are only logged, so the progress
            // fragment below is still added.
            try {
                val singleLineStatus = TextHelper.getStringWithSuffix(
                    applicationContext,
                    R.string.loadingStatus, "…"
                )
                tvStatus.text = singleLineStatus

                // Prefers the provider's display name; when displayNameOf gives null, for a
                // missing cursor, an empty result or a failing query, the last path segment is
                // used instead.
                val guessedName = displayNameOf(uri) ?: uri.lastPathSegment
                if (!guessedName.isNullOrBlank()) {
                    lastSuggestedName = guessedName
                    etName.setText(guessedName)
                }
            } catch (e: Exception) {
                AppLog.logError(e)
            }

            // Added under FRAG_TAG_PROGRESS so onPostExecute can find and remove it;
            // commitAllowingStateLoss lets the commit go through even after the state has been
            // saved.
            val frag = ProgressDialogFragment()
            val args = Bundle()
            args.putInt("bg_scrim", scrimColor)
            args.putString(
                "msg",
                this@ImportGeoDataActivity.getString(R.string.loadingStatus)
            )
            frag.arguments = args
            supportFragmentManager.beginTransaction()
                .add(R.id.content_wrap, frag, FRAG_TAG_PROGRESS)
                .commitAllowingStateLoss()
        }

        /**
         * Runs off the main thread: picks a reader by the file's format, lets it fill the
         * collector and wraps the outcome, turning any reader exception into an error result
         * rather than letting it escape.
         */
        override fun doInBackground(vararg params: Void?): AnalyzeTaskResult {
            val ctx = baseContext
            val fmt = FileShareHelper.formatFromUri(ctx, uri)
            // An unrecognised format yields an error result with the generic message and leaves
            // fileType null.
            if (fmt == null) {
                return AnalyzeTaskResult(
                    IllegalArgumentException(
                        this@ImportGeoDataActivity.getString(
                            StringRes.genericError
                        )
                    )
                )
            }
            fileType = fmt
            // Every branch follows the same pattern and differs only in the reader; the KMZ, CSV
            // and MIBEREN_WAYPOINT readers get the application context, while GPX, KML and TCX get
            // the activity.
            val result = when (fmt) {
                ExportFormat.GPX -> {
                    try {
                        GpxReader().importFromUri(
                            this@ImportGeoDataActivity,
                            collector,
                            uri,
                            callback
                        )
                        AnalyzeTaskResult(collector, uri)
                    } catch (e: Exception) {
                        AnalyzeTaskResult(e)
                    }
                }

                ExportFormat.KML -> {
                    try {
                        KmlReader().importFromUri(
                            this@ImportGeoDataActivity,
                            collector,
                            uri,
                            callback
                        )
                        AnalyzeTaskResult(collector, uri)
                    } catch (e: Exception) {
                        AnalyzeTaskResult(e)
                    }
                }

                ExportFormat.KMZ -> {
                    try {
                        KmzReader().importFromUri(applicationContext, collector, uri, callback)
                        AnalyzeTaskResult(collector, uri)
                    } catch (e: Exception) {
                        AnalyzeTaskResult(e)
                    }
                }

                ExportFormat.TCX -> {
                    try {
                        TcxTrackParser().importFromUri(
                            this@ImportGeoDataActivity,
                            collector,
                            uri,
                            callback
                        )
                        AnalyzeTaskResult(collector, uri)
                    } catch (e: Exception) {
                        AnalyzeTaskResult(e)
                    }
                }

                ExportFormat.CSV -> {
                    try {
                        CsvWayPointImporter().importFromUri(applicationContext, collector, uri, callback)
                        AnalyzeTaskResult(collector, uri)
                    } catch (e: Exception) {
                        AnalyzeTaskResult(e)
                    }
                }

                ExportFormat.MIBEREN_WAYPOINT -> {
                    try {
                        AtloWaypointImporter().importFromUri(applicationContext, collector, uri, callback)
                        AnalyzeTaskResult(collector, uri)
                    } catch (e: Exception) {
                        AnalyzeTaskResult(e)
                    }
                }

                else -> AnalyzeTaskResult(
                    IllegalArgumentException(
                        this@ImportGeoDataActivity.getString(
                            StringRes.genericError
                        )
                    )
                )

            }
            return result
        }

        /**
         * Main-thread end of the analysis; it releases the orientation lock in every case but
         * touches the screen only while the activity is not finishing.
         */
        override fun onPostExecute(analyzeTaskResult: AnalyzeTaskResult) {
            ScreenHelper.updateOrientationLock(this@ImportGeoDataActivity, false)
            if (!this@ImportGeoDataActivity.isFinishing) {
                // Name priority: a name taken from the data wins; otherwise the describeResult
                // title is used only if no name came from the URI. Example: dataType 1 with one
                // named container shows that container name even when the URI supplied a file
                // name.
                val suggestedName = suggestedName(analyzeTaskResult)
                if (!suggestedName.isNullOrBlank()) {
                    etName.setText(suggestedName)
                } else if (lastSuggestedName == null) {
                    etName.setText(describeResult(analyzeTaskResult, fileType))
                }
                // applyAnalysis may replace the name again with the container or track name.
                onAnalysisDone(analyzeTaskResult)
                // Removes the loading progress fragment added in onPreExecute.
                supportFragmentManager.findFragmentByTag(FRAG_TAG_PROGRESS)?.also {
                    supportFragmentManager.beginTransaction().remove(it)
                        .commitAllowingStateLoss()
                }
            }
        }

    }

    /**
     * Adapter for the feature grid: each cell shows a checked or unchecked icon, the feature text,
     * and bold text for highlighted rows.
     */
    class FeaturesArrayAdapter(
        context: Context, private val inflater: LayoutInflater,
        items: ArrayList<FeatureItem>
    ) : ArrayAdapter<FeatureItem>(context, R.layout.grid_item, items) {

        /**
         * Holds the cell's two views on the row's tag so a recycled row skips the findViewById
         * lookups.
         */
        private class ViewHolder(val icon: ImageView, val tvFeature: TextView)

        /**
         * Every cell counts as enabled.
         */
        override fun isEnabled(position: Int): Boolean = true

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val rowView: View
            val vh: ViewHolder
            // A new cell is inflated and its holder stored in the tag; a recycled cell is expected
            // to carry a ViewHolder tag set by this branch, otherwise the cast fails.
            if (convertView == null) {
                rowView = inflater.inflate(R.layout.grid_item, parent, false)
                val iv = rowView.findViewById<ImageView>(R.id.icon)
                val tv = rowView.findViewById<TextView>(R.id.text)
                vh = ViewHolder(iv, tv)
                rowView.tag = vh
            } else {
                rowView = convertView
                vh = convertView.tag as ViewHolder
            }

            val item = getItem(position)
            // A null item leaves a recycled cell showing its previous content.
            if (null != item) {
                vh.icon.setImageResource(if (item.checked) R.drawable.checkedIcon else R.drawable.uncheckedIcon)
                vh.tvFeature.text = item.name
                vh.tvFeature.typeface = if (item.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }
            return rowView
        }
    }

    /**
     * The view fields are assigned in onCreate right after setContentView; applyAnalysis and
     * LoadTask use them, so they must not run before that.
     */
    private lateinit var etName: EditText
    private lateinit var tvStatus: TextView
    private lateinit var gridView: GridView
    private lateinit var rbWaypoints: RadioButton
    private lateinit var rbTrack: RadioButton
    private lateinit var rbRoute: RadioButton
    private lateinit var importButton: Button


    /**
     * URI of the file being imported, taken from the Intent or, after recreation, from the
     * restored analysis; passed to the import fragment.
     */
    private var importUri: Uri? = null
    /**
     * Progress fragment of the import stage, kept so the progress callbacks can update it without
     * a lookup.
     */
    private var progressFragment: ProgressDialogFragment? = null
    /**
     * Last analysis result; saved in onSaveInstanceState and read by startImportTask and the
     * import callbacks, which expect it to be set.
     */
    private var analyzeResult: AnalyzeTaskResult? = null

    // 1: track, 2: waypoints, 4: route, -1 while undetermined
    private var importType = -1
    /**
     * Preferred type from the EXTRA_KEY_PREF_TYPE extra; only the value 4 changes anything,
     * preselecting route for a single-route file. It is read only on a fresh start, so after
     * recreation it keeps -1.
     */
    private var prefType = -1

    /**
     * Opens the waypoint list with CLEAR_TOP, so an existing instance in the task is brought
     * forward with the activities above it closed.
     */
    private fun openWaypointList(wpId: Long) {
        val lp = MapAppSpecificsProvider.get(this)
        val cls = lp.getWaypointListClass(this)
        val intent = Intent(this, cls)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    /**
     * Like openWaypointList, plus a sort.order extra of 0 for the track list.
     */
    private fun openTrackList(trackId: Long) {
        val lp = MapAppSpecificsProvider.get(this)
        val cls = lp.getTrackListClass(this)
        val intent = Intent(this, cls)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("sort.order", 0)
        startActivity(intent)
    }

    /**
     * Route counterpart of openTrackList, with the same flag and sort extra.
     */
    private fun openRouteList(routeId: Long) {
        val lp = MapAppSpecificsProvider.get(this)
        val cls = lp.getRouteListClass(this)
        val intent = Intent(this, cls)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("sort.order", 0)
        startActivity(intent)
    }

    /**
     * Starts the import of the chosen type by adding a TrackImportFragment whose arguments carry
     * the type, the trimmed name and the URI.
     */
    private fun startImportTask() {
        // importType stays -1 until a successful analysis sets it, so pressing Import without one
        // shows the generic error instead.
        if (importType == -1) {
            val desc = TextHelper.getAppString(this, StringRes.genericError)
            val msg =
                TextHelper.getStringWithSuffix(this, StringRes.errorTitle, ": ", desc)
            showError(msg)
            return
        }

        // Disabled so a second tap cannot add a second task fragment.
        importButton.isEnabled = false
        val name = etName.text.toString().trim()

        val taskFrag = TrackImportFragment()
        val args = Bundle()
        args.putInt("import.task.type", 2)
        args.putInt("import.task.import_type", importType)
        args.putString("import.task.import_name", name)
        args.putParcelable("import.uri", importUri)

        // A route with more than 100 points asks for generalization: 150 points sets the flag,
        // exactly 100 does not. analyzeResult is set here, because type 4 is only chosen inside
        // applyAnalysis, which always runs after the result is stored.
        if (importType == 4) {
            val aRes = analyzeResult!!
            args.putBoolean("import.task.route.generalize", aRes.pointCount() > 100)
        }
        taskFrag.arguments = args
        // Added without a container view under FRAG_TAG_TASK, which onBackPressed checks and
        // onImportResult removes; a plain commit throws if the state has already been saved.
        supportFragmentManager.beginTransaction().add(taskFrag, FRAG_TAG_TASK).commit()
    }

    /**
     * Name taken from the data, or null. For dataType 1 it is the container name when at least one
     * container exists; for 2 it is the container name when there is more than one waypoint, else
     * the last waypoint name when there is exactly one; any other type gets null. Example:
     * dataType 2 with one waypoint named Summit suggests Summit.
     */
    private fun suggestedName(result: AnalyzeTaskResult): String? {
        val containerName = result.containerName()
        return when (result.dataType()) {
            1 -> {
                if (result.containerCount() >= 1 && !containerName.isNullOrBlank()) containerName else null
            }

            2 -> {
                if (result.trackCount() > 1 && !containerName.isNullOrBlank()) containerName else {
                    if (result.trackCount() == 1 && !result.analysisCollector()?.lastWaypointName
                            .isNullOrBlank()
                    ) {
                        result.analysisCollector()?.lastWaypointName
                    } else null
                }
            }

            else -> null
        }
    }

    /**
     * Fallback name built from counts: a tracks, waypoints or routes plural chosen by data type,
     * followed in parentheses by the import label and the format's display name when the format is
     * known. Example: dataType 1 with 2 containers from a GPX file gives the tracks plural for 2
     * with the label and GPX name after it. Type 0 and unlisted types give just the import label.
     */
    private fun describeResult(
        result: AnalyzeTaskResult,
        fileType: ExportFormat?
    ): String {
        if (result.dataType() == 0) return getString(R.string.importLabel)
        val resTitle = when (result.dataType()) {
            1 -> {
                resources.getQuantityString(
                    R.plurals.tracks,
                    result.containerCount(),
                    result.containerCount()
                )
            }

            2 -> {
                resources.getQuantityString(
                    R.plurals.waypoints,
                    result.trackCount(),
                    result.trackCount()
                )
            }

            4 -> {
                resources.getQuantityString(
                    R.plurals.routes,
                    result.containerCount(),
                    result.containerCount()
                )
            }

            else -> getString(R.string.importLabel)
        }
        return if (fileType == null) {
            resTitle
        } else {
            val txt = StringBuilder(resTitle).append(" (").append(getString(R.string.importLabel))
                .append(", ")
            val ctx = applicationContext
            txt.append(FileShareHelper.displayName(ctx, fileType)).append(")").toString()
        }
    }

    /**
     * Queries the provider's OpenableColumns display name; returns null for a null cursor, an
     * empty result or any exception, which is logged. use closes the cursor on every path,
     * including the early returns.
     */
    private fun displayNameOf(uri: Uri): String? {
        return try {
            contentResolver.query(uri, null, null, null, null).use { cursor ->
                if (cursor == null) return null
                if (cursor.moveToFirst()) {
                    val idx = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
                    return cursor.getString(idx)
                }
                null
            }
        } catch (e: Exception) {
            AppLog.logError(e)
            null
        }
    }

    /**
     * Fills the grid for one import type. For types 1 and 2 the count rows are checked and bold
     * when their count is above 0, and the remaining rows are checked when the analysis found the
     * matching property; type 4 shows two plain checked rows, and any other type leaves the grid
     * empty.
     */
    private fun showFeatureList(result: AnalyzeTaskResult, importType: Int) {
        val features = ArrayList<FeatureItem>()
        val res = resources
        val containerCount = result.containerCount()
        val segmentCount = result.segmentCount()
        when (importType) {
            1 -> {
                var hasSub = containerCount > 0
                var qResId = res.getQuantityString(
                    R.plurals.tracks,
                    containerCount,
                    containerCount
                )
                features.add(FeatureItem(qResId, hasSub, hasSub))

                // The segment row is also marked when containers exist, so 2 containers with 0
                // segments still check it.
                hasSub = hasSub or (segmentCount > 0)
                qResId = res.getQuantityString(
                    R.plurals.segments,
                    segmentCount,
                    segmentCount
                )
                features.add(FeatureItem(qResId, hasSub, hasSub))

                qResId = res.getQuantityString(
                    R.plurals.points,
                    result.pointCount(),
                    result.pointCount()
                )
                features.add(FeatureItem(qResId))

                var name = getString(R.string.waypointsLabel)
                features.add(FeatureItem(name, result.containsTimes()))

                name = getString(R.string.tracksLabel)
                features.add(FeatureItem(name, result.containsAltitudes()))

                name = getString(R.string.routesLabel)
                features.add(FeatureItem(name, result.containsSpeeds()))

                name = getString(R.string.segmentsLabel)
                features.add(FeatureItem(name, result.containsAccuracies()))
            }

            2 -> {
                val trackCount = result.trackCount()
                val qResId = res.getQuantityString(
                    R.plurals.waypoints,
                    trackCount,
                    trackCount
                )
                val hasSub = trackCount > 0
                features.add(FeatureItem(qResId, hasSub, hasSub))

                val name = getString(R.string.tracksLabel)
                features.add(FeatureItem(name, result.hasWaypointFlag()))
            }

            4 -> {
                var qResId = res.getQuantityString(
                    R.plurals.routes,
                    containerCount,
                    containerCount
                )
                features.add(FeatureItem(qResId))

                qResId = res.getQuantityString(
                    R.plurals.points,
                    result.pointCount(),
                    result.pointCount()
                )
                features.add(FeatureItem(qResId))
            }
        }
        val adapter = FeaturesArrayAdapter(this, layoutInflater, features)
        gridView.adapter = adapter
    }

    /**
     * True when bit 1 is set in the data type, as for 1 or 3, there are fewer than two segments
     * and exactly one container. Example: dataType 3, 1 segment, 1 container gives true; 2
     * segments gives false.
     */
    private fun isRouteSingle(result: AnalyzeTaskResult): Boolean {
        return hasFlag(result.dataType(), 1) &&
                result.segmentCount() < 2 && result.containerCount() == 1
    }

    /**
     * Bit test: 3 and 1 is 1, so true; 2 and 1 is 0, so false.
     */
    private fun hasFlag(type: Int, n: Int): Boolean = (type and n) > 0

    /**
     * Stores the result first, so onSaveInstanceState and a later import see it, then rebuilds the
     * screen from it.
     */
    private fun onAnalysisDone(result: AnalyzeTaskResult) {
        analyzeResult = result
        applyAnalysis(result)
    }

    /**
     * Puts the message in the status line and in a dialog whose negative button is hidden, shown
     * through DialogHelper.showDialogSafely.
     */
    private fun showError(errMsg: String) {
        tvStatus.text = errMsg
        val dlg = ConfirmDialog()
        val args = Bundle()
        val title = TextHelper.getStringWithSuffix(this, StringRes.errorTitle, "!")
        args.putString("title", title)
        args.putString("msg", errMsg)
        args.putBoolean("bt.neg.visible", false)
        dlg.arguments = args
        DialogHelper.showDialogSafely(this, dlg)
    }

    /**
     * Sets up the whole screen from one result; runs after analysis and again from onCreate with a
     * restored result. On success it starts with waypoints as the type and moves to track, or
     * route, when containers, points or segments exist.
     */
    private fun applyAnalysis(b: AnalyzeTaskResult) {

        if (b.success) {
            importUri = b.uri()

            tvStatus.setText(R.string.success_single_line)

            etName.isEnabled = true
            val hasTracks = b.trackCount() > 0
            val hasData = b.containerCount() > 0 ||
                    b.pointCount() > 0 || b.segmentCount() > 0

            val app = application
            // A non-premium user gets a prompt and the Import button keeps the disabled state set
            // in onCreate.
            if (!AppHelper.isPremium(app)) {
                AppHelper.showPlainPrompt(this)
            } else {
                importButton.isEnabled = b.isImportable()
            }

            // Waypoints is the default type, kept when the data holds no containers, points or
            // segments.
            importType = 2

            rbWaypoints.isChecked = true

            if (hasData) {
                importType = 1

                // A container name is applied first, and a single container's track name then
                // replaces it.
                if (!b.containerName().isNullOrBlank()) {
                    etName.setText(b.containerName())
                }
                if (b.containerCount() == 1 && !b.trackName().isNullOrBlank()) {
                    etName.setText(b.trackName())
                }

                // With no waypoints the waypoint choice cannot be picked.
                if (!hasTracks) {
                    rbWaypoints.isEnabled = false
                }

                rbTrack.isChecked = true
                // Route is offered only for a single-route file; it is preselected when the Intent
                // asked for type 4, otherwise track stays checked and route is disabled for other
                // files.
                if (isRouteSingle(b)) {
                    if (prefType == 4) {
                        importType = 4
                        rbRoute.isChecked = true
                    } else rbTrack.isChecked = true
                } else rbRoute.isEnabled = false

                // Attached after the initial checks above, so those do not fire it; each newly
                // checked button sets importType, may update the name and rebuilds the grid, while
                // uncheck events are ignored.
                val listener = object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(
                        buttonView: CompoundButton,
                        isChecked: Boolean
                    ) {
                        if (isChecked) {
                            if (buttonView === rbWaypoints) {
                                importType = 2
                                if (b.trackCount() == 1 && b.lastWaypointName() != null) {
                                    etName.setText(b.lastWaypointName())
                                }
                            } else if (buttonView === rbTrack) {
                                importType = 1
                                setNameFromTrack()
                            } else if (buttonView === rbRoute) {
                                importType = 4
                                setNameFromTrack()
                            }
                            showFeatureList(b, importType)
                        }
                    }

                    private fun setNameFromTrack() {
                        if (b.trackName() != null) {
                            etName.setText(b.trackName())
                        }
                    }
                }

                rbWaypoints.setOnCheckedChangeListener(listener)
                rbTrack.setOnCheckedChangeListener(listener)
                rbRoute.setOnCheckedChangeListener(listener)

            } else if (hasTracks) {
                // Waypoint-only data: the container name is applied first and, when there is
                // exactly one waypoint with a name, that name replaces it.
                if (!b.containerName().isNullOrBlank()) {
                    etName.setText(b.containerName())
                }

                if (b.trackCount() == 1 && !b.lastWaypointName().isNullOrBlank()) {
                    etName.setText(b.lastWaypointName())
                }

                // For dataType 2 only waypoints can be imported.
                if (b.dataType() == 2) {
                    rbTrack.isEnabled = false
                    rbRoute.isEnabled = false
                }
            }

            // Selecting the text lets typing replace the suggested name at once.
            if (etName.isEnabled) etName.selectAll()

        } else if (b.errorMessage != null) {
            // Failed analysis: the status line shows the error title and the message goes to a
            // dialog.
            tvStatus.text = TextHelper.getAppString(this, StringRes.errorTitle)
            showError(b.errorMessage!!)
        }
        // Every error result has dataType 0 because its collector is null, so that branch shows a
        // dialog with the result's message or the generic one.
        if (b.dataType() != 0)
            showFeatureList(b, importType)
        else {
            showError(b.errorMessage ?: getString(StringRes.genericError))
        }
    }

    /**
     * Results of activities started for billing are passed to an overlay freshly created by
     * MapAppSpecificsProvider.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val lp = MapAppSpecificsProvider.get(this)
        val billing = lp.createOverlay(application)
        billing.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Back is refused with a toast while the import task fragment exists; otherwise it is handled
     * as usual.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.findFragmentByTag(FRAG_TAG_TASK) != null) {
            Toast.makeText(this, StringRes.importInProgress, Toast.LENGTH_SHORT).show()
        } else super.onBackPressed()
    }

    /**
     * Soft input is set hidden before super.onCreate, so the name field does not raise the
     * keyboard at start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        super.onCreate(savedInstanceState)
        title =
            "${getString(R.string.importLabel)} (${getString(AppResources.appName)})"
        setContentView(R.layout.lsht_import)

        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            val group = findViewById<ViewGroup>(android.R.id.content)
            EdgeToEdgeHelper.applyInsets(group)
            enableEdgeToEdge()
        }

        etName = findViewById(R.id.et_name)
        gridView = findViewById(R.id.gv)
        // Grid cells animate in with a 0.2 column delay and a 0.2 row delay.
        val animation: Animation = AnimationUtils.loadAnimation(this, AnimRes.gridItemAnimation)
        val controller = GridLayoutAnimationController(animation, 0.2f, 0.2f)
        gridView.layoutAnimation = controller

        tvStatus = findViewById(R.id.tv_status)
        rbWaypoints = findViewById(R.id.rb_wp)
        rbTrack = findViewById(R.id.rb_track)
        rbRoute = findViewById(R.id.rb_route)

        importButton = findViewById(R.id.b_import)
        // Stays disabled until applyAnalysis enables it for a premium user with importable data.
        importButton.isEnabled = false
        importButton.setOnClickListener { startImportTask() }

        findViewById<Button>(R.id.b_cancel).setOnClickListener { finish() }

        // A saved result skips the URI handling, the billing setup and the analysis task.
        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_ANALYZE_RSLT)) {
            analyzeResult = savedInstanceState.getParcelable(BUNDLE_KEY_ANALYZE_RSLT)
        }

        analyzeResult?.also { res ->
            applyAnalysis(res)
        } ?: run {
            val intent = intent
            if (intent != null) {
                prefType = intent.getIntExtra(EXTRA_KEY_PREF_TYPE, prefType)

                // VIEW hands the file over as the data, SEND as its stream extra
                val uri: Uri? = intent.data ?: intent.getParcelableExtra(Intent.EXTRA_STREAM)
                importUri = uri

                // Without a URI only an error is shown and no analysis runs.
                if (uri == null) {
                    val msg = this.getString(StringRes.noUriError)
                    showError(msg)
                    return
                }
                val app = application
                val lp = MapAppSpecificsProvider.get(this)
                // The analysis starts only inside the billing init callback; an ERROR status, or
                // an activity that is finishing or destroyed by then, gets the no-URI error
                // instead.
                val billing = lp.createOverlay(app)
                billing.initialize(application, object : BillingTypes.InitListener {
                    override fun onInitResult(initResult: BillingTypes.InitResult) {
                        if (initResult.status != BillingTypes.InitResult.Status.ERROR && !isFinishing && !DeviceUtils.isActivityDestroyed(
                                this@ImportGeoDataActivity
                            )
                        ) {
                            LoadTask(uri).execute()
                        } else {
                            showError(this@ImportGeoDataActivity.getString(StringRes.noUriError))
                        }
                    }
                })
            }
        }

    }

    /**
     * Saves the analysis for onCreate to restore; if the analysis has not finished, nothing is
     * saved and a recreated activity analyses the file again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        analyzeResult?.also {
            outState.putParcelable(BUNDLE_KEY_ANALYZE_RSLT, it)
        }
    }

    /**
     * Import stage begins: adds a horizontal progress fragment whose maximum is totalCount of the
     * analysis, and keeps it for the progress callbacks.
     */
    override fun onImportStarted(type: Int) {
        val frag = ProgressDialogFragment()
        val args = Bundle()
        args.putString("msg", getString(StringRes.importProgressMessage))
        args.putInt(
            "bg_scrim",
            ImportGeoDataActivity.scrimColor
        )
        args.putBoolean("prg_hor", true)
        args.putBoolean("prg_ind", true)
        args.putInt("prg_max", analyzeResult!!.totalCount())
        frag.arguments = args
        supportFragmentManager.beginTransaction().add(R.id.content_wrap, frag, FRAG_TAG_PROGRESS)
            .commitAllowingStateLoss()
        progressFragment = frag
    }

    /**
     * A message from the import replaces the text; otherwise the count becomes a capped
     * percentage. Example: count 49 with max 200 gives 24.5, rounded to 25 and shown as 25 % (50 /
     * 200), since the shown position is count plus one.
     */
    override fun onImportProgress(
        type: Int,
        pgrInfo: TrackImportFragment.ProgressInfo
    ) {
        val msg = pgrInfo.message
        if (msg != null) {
            progressFragment?.setMessage(msg)
        } else {
            val max = analyzeResult?.totalCount() ?: 0
            // With max 0, any positive count divides to infinity and min caps it at 100.
            val percent =
                Math.min(100, (pgrInfo.count * 100F / max).roundToInt())
            val progressMsg = StringBuilder(percent.toString()).append(" %").append(" (")
                .append((pgrInfo.count + 1).toString())
                .append(" / $max)")

            progressFragment?.also {
                it.setProgressValue(pgrInfo.count)
                it.setMessage(progressMsg.toString())

            }
        }
    }

    override fun onImportCancelled(type: Int) {

    }

    /**
     * Final callback: if the activity is still usable, removes the task and progress fragments in
     * one transaction, then on success finishes and opens the list for the import type.
     */
    override fun onImportResult(
        type: Int,
        importType: Int,
        result: TrackImportFragment.ImportResult
    ) {
        if (DeviceUtils.isUsable(this)) {
            val fm = supportFragmentManager
            val ft = fm.beginTransaction()

            val taskFrag = fm.findFragmentByTag(FRAG_TAG_TASK)
            if (taskFrag != null) {
                ft.remove(taskFrag)
            }
            val pgrFrag = fm.findFragmentByTag(FRAG_TAG_PROGRESS)
            if (pgrFrag != null) {
                ft.remove(pgrFrag)
            }
            ft.commitAllowingStateLoss()

            // Each successful type finishes this activity before starting its list; a failed
            // import leaves the activity open.
            when (importType) {
                1 -> {
                    if (result.success) {
                        val trackId = result.resultId
                        finish()
                        openTrackList(trackId)
                    }
                }
                2 -> {
                    if (result.success) {
                        val wpId = result.resultId
                        finish()
                        openWaypointList(wpId)
                    }
                }
                4 -> {
                    if (result.success) {
                        val routeId = result.resultId
                        finish()
                        openRouteList(routeId)
                    }
                }
            }

            // Any error message is shown, whatever the type.
            val msg = result.errorMessage
            if (msg != null)
                showError(msg)
        }
    }

    companion object {

        /**
         * Tag of the import task fragment, checked by onBackPressed and removed in onImportResult.
         */
        private const val FRAG_TAG_TASK = "task"
        /**
         * Tag shared by the loading and the import progress fragments, so the removals in
         * onPostExecute and onImportResult find whichever is present.
         */
        private const val FRAG_TAG_PROGRESS = "frg_pgr"
        /**
         * Intent extra read into prefType.
         */
        private const val EXTRA_KEY_PREF_TYPE = "import.PREF_TYPE"

        /**
         * Saved-state key under which analyzeResult is parcelled.
         */
        private const val BUNDLE_KEY_ANALYZE_RSLT = "ana.tsk.rslt"

        /**
         * Scrim colour passed as bg_scrim to both progress fragments.
         */
        private val scrimColor = Color.parseColor("#88000000")

        /**
         * fileExtensions, extensions and geoItemsFileExtensions all refer to this same array
         * instance, so writing into any of them changes all of them.
         */
        val allExtensions =
            arrayOf(".gpx", ".kml", ".kmz", ".tcx")

        /**
         * The same list without .tcx.
         */
        private val waypointExtensions = arrayOf(".gpx", ".kml", ".kmz")

        val fileExtensions = allExtensions

        // the file types each import picker offers (GeoImportLauncher)
        fun geoItemsFileExtensions() = allExtensions

        /**
         * This function and the map and backup ones below build a new array on each call.
         */
        fun shapeFileExtensions() = arrayOf(".geojson", ".json", ".zip")

        fun mapFileExtensions() = arrayOf(".map", ".mbtiles")

        fun backupFileExtensions() = arrayOf(".atlbackup")

        /**
         * currently supported extensions
         */
        val extensions = fileExtensions

        /**
         * JSON-based extensions, listed separately from shapeFileExtensions.
         */
        val jsonExtensions = arrayOf(".json", ".geojson")
    }
}
