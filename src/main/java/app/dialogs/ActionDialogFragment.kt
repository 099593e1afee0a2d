package app.dialogs

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R
import com.miberen.mapapp.util.FileBrowseActivity

/**
 * The actions of the layer manager: add a layer from an online tile server (URL), a WMS server, an MBTiles file, a
 * local tile folder or a Mapsforge map. Each starts its wizard screen (an MBTiles file is picked first) (by name: the screens of later parts
 * may not be in the build).
 */
class ActionDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val labels = ACTIONS.map { getString(it.first) }.toTypedArray()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.actionsLabel)
            .setItems(labels) { _, which ->
                if (ACTIONS[which].first == R.string.add_mbtiles_layer) pickMbTilesFile()
                else startActivity(Intent().setClassName(requireContext(), ACTIONS[which].second))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    /** An MBTiles layer starts with its file: the file chooser, whose result the host hands to the MBTiles wizard. */
    private fun pickMbTilesFile() {
        val intent = Intent(requireContext(), FileBrowseActivity::class.java)
            .setAction("de.miberen.tilemapview.util.PICK_FILE")
            .putExtra(FileBrowseActivity.EXTRA_BROWSEPATH_FILEEXTLIST, arrayOf(".mbtiles"))
        @Suppress("DEPRECATION")
        requireActivity().startActivityForResult(intent, REQUEST_PICK_MBTILES)
    }

    companion object {
        /** The request code of the MBTiles file chooser (as MapImporter numbers the MBTiles import). */
        const val REQUEST_PICK_MBTILES = 4716

        private val ACTIONS = listOf(
            R.string.add_online_layer to com.miberen.mapapp.wizard.AddTiledOnlineLayerFragmentActivity2::class.java.name,
            R.string.add_wms_layer to com.miberen.mapapp.wizard.AddWMSLayerFragmentActivity2::class.java.name,
            R.string.add_mbtiles_layer to com.miberen.mapapp.wizard.AddMBTilesLayerFragmentActivity::class.java.name,
            R.string.add_local_cache_layer to com.miberen.mapapp.AddLocalCacheLayerFragmentActivity::class.java.name,
            R.string.add_mapsforge_map to com.miberen.mapapp.BrowseMapsforgeMapsFragmentActivity::class.java.name,
        )
    }
}
