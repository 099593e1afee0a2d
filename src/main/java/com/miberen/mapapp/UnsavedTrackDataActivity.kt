/*
 * Shows the most recently finished, not yet saved track: its path on a map preview, plus date,
 * duration and distance text. onCreate sets up the layout, three buttons and a map preview with
 * zoom controls, toggle button and zoom animation turned off. onResume connects to the tracking
 * service, then loads the track on a background thread and fills the views on the main thread. The
 * save button opens a save dialog; the other two buttons pass the bound service binder, if there
 * is one, to the tracking controller and then close the activity.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import app.db.TrackDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.util.AppLog
import app.util.DateFormatter
import app.util.DialogHelper
import app.util.UnitFormatter

/**
 * Displays a finished track that is not saved yet.
 */
class UnsavedTrackDataActivity : BaseAppActivity(), TrackingServiceConnector.TrackingServiceListener {

    /**
     * Created again in every onResume and unbound in onPause, so it stays null until the first
     * resume.
     */
    private var presenter: TrackingServiceConnector? = null

    private lateinit var tvDate: TextView
    private lateinit var tvDuration: TextView
    private lateinit var tvDistance: TextView

    private lateinit var mapFrag: TileMapPreviewFragment


    override fun onTrackingServiceConnected(service: TrackingService.TrackingBinder) {
        onTrackingServiceBound(service)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val isEdgeToEdge = EdgeToEdgeHelper.isEdgeToEdge()
        if (isEdgeToEdge) {
            enableEdgeToEdge()
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unsaved_track_data)

        // Insets are applied only after setContentView, once the content root holds the inflated
        // layout.
        if (isEdgeToEdge) {
            val root = findViewById<ViewGroup>(android.R.id.content)
            EdgeToEdgeHelper.applyInsets(root)
        }

        tvDate = findViewById(R.id.tv_date)
        tvDuration = findViewById(R.id.tv_duration)
        tvDistance = findViewById(R.id.tv_distance)

        findViewById<Button>(R.id.bt_save).setOnClickListener {
            val frag = SaveTrackDialogFragment()
            Bundle().let { args ->
                args.putBoolean("hide_dscrd_bt", true)
                frag.arguments = args
                DialogHelper.showDialogSafely(this@UnsavedTrackDataActivity, frag)
            }
        }
        findViewById<Button>(R.id.bt_follow).setOnClickListener {
            // If no service is bound yet, serviceBinder is null and the activity still finishes
            // without starting anything.
            serviceBinder?.let { service ->
                TrackingController.startRouteTracking(this@UnsavedTrackDataActivity, service, 64558L)
            }
            finish()
        }
        findViewById<Button>(R.id.bt_stop).setOnClickListener {
            serviceBinder?.let { service ->
                TrackingController.startTrackingService(this@UnsavedTrackDataActivity, service)
            }
            finish()
        }

        try {
            // A missing map fragment, or one of another type, throws here; the exception is logged
            // and the map configuration is skipped.
            mapFrag = supportFragmentManager.findFragmentById(R.id.map) as TileMapPreviewFragment
            val mfConfig = mapFrag.createInitConfig(this)
            if (mfConfig != null) {
                mfConfig.showZoomControls = false
                mfConfig.toggleButtonVisible = false
                mfConfig.doDraw = false
                mfConfig.showZoomAnimation = false
                mfConfig.blockTouch = false
                mapFrag.applyInitConfig(this, mfConfig)
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
    }

    override fun onPause() {
        super.onPause()
        presenter?.unbind()
    }

    override fun onResume() {
        super.onResume()
        presenter = TrackingServiceConnector(this, this)

        // Only the database load runs on the IO dispatcher; the view updates after withContext run
        // back on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            val inMemoryCacheDb = TrackDatabase.getOrCreate(this@UnsavedTrackDataActivity)
            val result = withContext(Dispatchers.IO) {
                loadTrackData(inMemoryCacheDb)
            }

            val (latestTrack, cts) = result

            // When no recorded track exists, loadTrackData returns two nulls, so the map and the
            // text views keep their current content.
            latestTrack?.also {
                mapFrag.showTrackData(it, true)
            }

            cts?.also {
                tvDate.text = DateFormatter.formatDate(it.endTime)
                tvDuration.text = UnitFormatter.formatDurationText(it.startTime)
                tvDistance.text = UnitFormatter.formatDistance(it.north, null)
                    .formatWithValue(this@UnsavedTrackDataActivity)
            }
        }
    }
}
