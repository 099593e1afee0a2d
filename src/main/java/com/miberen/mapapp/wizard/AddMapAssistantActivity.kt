/*
 * Takes a map file uri from the launching intent and copies it, in a coroutine, into the Mapsforge
 * map folder. It then starts AddLocalRenderedMapActivity with the copied file's absolute path
 * under "fpath" and finishes. AssistantViewModel holds the copied file and the area read from it.
 * The path is read from model.mapFile after the copy returns, so the copy step must have set it
 * through getViewModel. If it is still null, the !! throws and the same handler shows the
 * unreadable map toast.
 */
package com.miberen.mapapp.wizard

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import app.util.AppLog
import app.util.FileUtils2
import com.miberen.mapapp.AddLocalRenderedMapActivity
import com.miberen.mapapp.BrowseMapsforgeMapsFragmentActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import kotlinx.coroutines.launch
import model.BoundsCenterInitInfo
import java.io.File

/**
 * The map assistant the import chooser sends a picked map file (`.map`, intent data) to: the file is copied into
 * the app's map folder and handed on to [AddLocalRenderedMapActivity], which reads it and adds it as a layer.
 */
class AddMapAssistantActivity : AppCompatActivity() {

    /** The copied map file and the area read from it. */
    class AssistantViewModel : ViewModel() {
        var mapFile: File? = null
            private set
        /**
         * Nullable because the area may not be readable; the setter accepts null.
         */
        var boundsCenterInitInfo: BoundsCenterInitInfo? = null
            private set

        fun setMapFile(file: File) {
            mapFile = file
        }

        fun setBoundsCenterInitInfo(info: BoundsCenterInitInfo?) {
            boundsCenterInitInfo = info
        }
    }

    private val model: AssistantViewModel by viewModels()

    /**
     * Lets code holding the activity reach the same view model instance.
     */
    fun getViewModel(): AssistantViewModel = model

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            enableEdgeToEdge()
            EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content))
        }
        val uri = intent.data
        // A recreated activity finishes instead of copying again, and so does an intent without
        // data.
        if (uri == null || savedInstanceState != null) {
            finish()
            return
        }
        // If no file info can be read, the name falls back to the uri's last path segment, or
        // "map.map", with size 0.
        val info = FileUtils2.getFileInfo(this, uri) ?: FileUtils2.FileInfo(uri.lastPathSegment ?: "map.map", 0)
        lifecycleScope.launch {
            try {
                CopyUriToFileSuspend(this@AddMapAssistantActivity, uri, BrowseMapsforgeMapsFragmentActivity.getMapsforgeDir(this@AddMapAssistantActivity), info)()
                startActivity(Intent(this@AddMapAssistantActivity, AddLocalRenderedMapActivity::class.java)
                    .putExtra("fpath", model.mapFile!!.absolutePath))
            } catch (e: Exception) {
                AppLog.logErrorTagged(e)
                Toast.makeText(this@AddMapAssistantActivity, getString(R.string.rendered_map_unreadable, e.message), Toast.LENGTH_LONG).show()
            }
            // Runs after both success and failure, so the activity always closes once the copy
            // attempt ends.
            finish()
        }
    }
}
