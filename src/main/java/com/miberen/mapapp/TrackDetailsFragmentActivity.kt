package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.enableEdgeToEdge
import app.db.TrackDatabase
import app.dialogs.ConfirmDialog
import com.miberen.mapapp.ui.EdgeToEdgeHelper

/**
 * Hosts [TrackDetailFragment] for the track given by the extras `trackId` (and optionally `track.segment`), as the
 * track list, the track bottom sheet, the map legend and the save-track follow-up start it. The fragment's delete
 * action asks for a confirmation (action 4); on yes the track is deleted and the screen closes.
 */
class TrackDetailsFragmentActivity : ToolbarActivity(), ConfirmDialog.Callback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this).apply { id = R.id.track_details_container }
        setContentView(container)
        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            enableEdgeToEdge()
            EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content))
        }
        setTitle(R.string.track_details)

        if (savedInstanceState == null) {
            val fragment = TrackDetailFragment().apply { arguments = intent.extras ?: Bundle() }
            supportFragmentManager.beginTransaction().add(R.id.track_details_container, fragment).commit()
        }
    }

    override fun onDialogPositive(actionCode: Int, returnData: Intent?) {
        if (actionCode == 4) {
            val trackId = intent.getLongExtra("trackId", -1L)
            if (trackId != -1L && TrackDatabase.getOrCreate(this).deleteTrack(trackId)) finish()
        }
    }
}
