/*
 * Lets the user edit a stored track's name, activity and description. onCreate loads the track
 * named by the "trackId" extra, fills the three fields and offers known activities as suggestions,
 * or shows a not-found toast and closes. Any text change enables the menu action. That action, or
 * Done on the description keyboard, trims the values, writes them back through TrackDatabase and
 * closes the screen.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import com.miberen.mapapp.model.PointOfInterest
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import app.db.TrackDatabase

class EditTrackActivity : BaseActivity(), TextWatcher, TextView.OnEditorActionListener {

    private var track: PointOfInterest? = null

    private lateinit var trackName: EditText
    private lateinit var trackDesc: EditText
    private lateinit var trackActivity: AutoCompleteTextView

    private lateinit var trackMan: TrackDatabase

    private fun showErrorAndFinish() {
        Toast.makeText(this, getString(ResourceIds2.notFoundFormat, getString(AppResources2.StringRes.track)), Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Saves only when a track was loaded. The activity field is stored in description and the
     * description field in note. finish() runs even when there is no track.
     */
    override fun onMenuAction() {
        track?.let { track ->
            track.setName(trackName.text.toString().trim())
            track.note = trackDesc.text.toString().trim()
            track.description = trackActivity.text.toString().trim()

            trackMan.updateTrackInfo(track)

            Toast.makeText(this, ResourceIds2.changesSaved, Toast.LENGTH_SHORT).show()
        }

        finish()

    }

    /**
     * Edge-to-edge is enabled before super.onCreate, while insets can only be applied after
     * setContentView has created the content container.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val withEdgeToEdge = EdgeToEdgeHelper.isEdgeToEdge()
        if (withEdgeToEdge) {
            enableEdgeToEdge()
        }
        super.onCreate(savedInstanceState)

        setContentView(ResourceIdTable.editTrackLayout)

        if (withEdgeToEdge) {
            val container = findViewById<ViewGroup>(android.R.id.content)
            EdgeToEdgeHelper.applyInsets(container)
        }

        trackName = findViewById(ResourceIds.trackNameEdit)
        trackActivity = findViewById(ResourceIds.trackActivityEdit)
        trackDesc = findViewById(ResourceIds.trackDescEdit)
        trackDesc.setOnEditorActionListener(this)

        trackMan = TrackDatabase.getInstance(this)

        if (intent.hasExtra("trackId")) {
            // The -1 default is returned only if the extra has another type, since hasExtra has
            // already confirmed the key exists.
            val trackId = intent.getLongExtra("trackId", -1L)
            track = trackMan.getTrackInfo(trackId)
            if (track == null) {
                showErrorAndFinish()
            } else {
                track?.let { track ->
                    // init the autocomplete adapter
                    val acas = trackMan.getActivities()
                    // With no stored activities no adapter is set, so the field stays plain text
                    // entry without suggestions.
                    if (acas.isNotEmpty()) {
                        val aca = ArrayAdapter(this, ResourceIdTable.autocompleteItem, acas)
                        trackActivity.setAdapter(aca)
                    }

                    trackName.setText(track.getName())
                    trackActivity.setText(track.description)
                    trackDesc.setText(track.note)

                    trackDesc.setOnEditorActionListener(this)

                    // Watchers are added after the setText calls, so filling the fields does not
                    // itself enable the menu action.
                    trackName.addTextChangedListener(this)
                    trackActivity.addTextChangedListener(this)
                    trackDesc.addTextChangedListener(this)
                }
            }
        } else {
            showErrorAndFinish()
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    /**
     * Any edit enables saving, even one that restores the original text.
     */
    override fun afterTextChanged(s: Editable) {
        enableMenuAction()
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only the Done action saves. Returning false for other actions leaves them to the default
        // handling.
        return if (actionId == EditorInfo.IME_ACTION_DONE) {
            onMenuAction()
            true
        } else false
    }
}
