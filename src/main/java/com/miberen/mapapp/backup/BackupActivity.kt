/*
 * Shows how much a backup holds and saves one. onCreate starts with Save disabled and launches
 * updateBackupStats on the lifecycle scope, handing it the count views, this activity and the Save
 * button. A click goes to save, which builds the zip through a new BackupViewModel and copies it
 * to the shared folder on the IO dispatcher, then shows the shared path or a failure line.
 */
package com.miberen.mapapp.backup

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.miberen.mapapp.AppResources
import com.miberen.mapapp.R
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The classic (View-based) backup screen: how many waypoints, tracks, routes and waypoint photos a backup takes, and
 * Save, which writes the backup zip and copies it to the shared folder, from where other apps can take it.
 * Save is off while there is nothing to back up.
 */
class BackupActivity : AppCompatActivity() {

    /**
     * Public so updateBackupStats, which gets this activity, can reach them; save copies the first
     * three into the view model, whose counts createArchive writes into meta.inf.
     */
    var wayPointCount = 0L
    var trackCount = 0L
    var routeCount = 0L
    var photoCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup_classic)
        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            enableEdgeToEdge()
            EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content))
        }
        val btnSave = findViewById<Button>(R.id.btnSave)
        btnSave.isEnabled = false
        btnSave.setOnClickListener { save(btnSave) }
        lifecycleScope.launch {
            updateBackupStats(findViewById(R.id.tvWayPoints), this@BackupActivity, findViewById(R.id.tvTracks),
                findViewById(R.id.tvRoutes), resources.getBoolean(AppResources.waypoint_photos_supported),
                findViewById(R.id.tvPhotos), btnSave)
        }
    }

    private fun save(btnSave: Button) {
        // Off for the whole save so a second tap cannot start a second archive; it comes back on
        // only after a path or a caught failure is shown.
        btnSave.isEnabled = false
        val tvResult = findViewById<TextView>(R.id.tvResult)
        lifecycleScope.launch {
            val vm = BackupViewModel(application)
            vm.waypointCount.longValue = wayPointCount
            vm.trackCount.longValue = trackCount
            vm.routeCount.longValue = routeCount
            try {
                val zip = vm.createArchive(this@BackupActivity)
                val shared = zip?.let { withContext(Dispatchers.IO) { copyBackupToSharedDir(it, this@BackupActivity) } }
                tvResult.text = shared?.absolutePath ?: getString(R.string.backup_share_failed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                tvResult.text = getString(R.string.backup_share_failed)
            }
            btnSave.isEnabled = true
        }
    }
}
