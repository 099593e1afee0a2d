package app.dialogs

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R

/**
 * The actions of the layer manager: add a layer from an online tile server (URL), a WMS server, an MBTiles file, a
 * local tile folder or a Mapsforge map. Each starts its wizard screen (by name: the screens of later parts
 * may not be in the build).
 */
class ActionDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val labels = ACTIONS.map { getString(it.first) }.toTypedArray()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.actionsLabel)
            .setItems(labels) { _, which -> startActivity(Intent().setClassName(requireContext(), ACTIONS[which].second)) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        private val ACTIONS = listOf(
            R.string.add_online_layer to "com.miberen.mapapp.wizard.AddTiledOnlineLayerFragmentActivity2",
            R.string.add_wms_layer to "com.miberen.mapapp.wizard.AddWMSLayerFragmentActivity2",
            R.string.add_mbtiles_layer to "com.miberen.mapapp.wizard.AddMBTilesLayerFragmentActivity",
            R.string.add_local_cache_layer to "com.miberen.mapapp.AddLocalCacheLayerFragmentActivity",
            R.string.add_mapsforge_map to "com.miberen.mapapp.BrowseMapsforgeMapsFragmentActivity",
        )
    }
}
