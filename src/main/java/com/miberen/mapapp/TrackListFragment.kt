package com.miberen.mapapp

import android.location.Location
import android.os.Bundle
import android.view.View
import androidx.fragment.app.ListFragment
import androidx.lifecycle.lifecycleScope
import app.db.TrackDatabase
import app.util.LastKnownLocator
import com.miberen.mapapp.ui.TrackListAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The stored tracks as a plain list ([TrackListAdapter] rows), newest first, loaded by [TrackLengthLoader]; with a
 * known last location each hidden track shows its distance from there.
 */
class TrackListFragment : ListFragment() {

    /** The track database the list is read from. */
    val trackMan: TrackDatabase get() = TrackDatabase.getInstance(requireContext())

    /** The device's last known location, if any. */
    var lastLocation: Location? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lastLocation = LastKnownLocator.getLastKnownLocation(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            val tracks = withContext(Dispatchers.IO) { TrackLengthLoader(this@TrackListFragment, null, null).invoke(this) }
            listAdapter = TrackListAdapter(requireContext(), layoutInflater, tracks).also { it.location = lastLocation }
        }
    }
}
