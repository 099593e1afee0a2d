package mapui

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import com.miberen.mapapp.TileMapActivity

/**
 * The map's waypoint edit mode (`MapActionController.startWaypointEditMode`; nothing in the tree starts it): the
 * action bar only, closed by its back arrow.
 */
class WayPointEditActionMode(private val activity: TileMapActivity) : ActionMode.Callback {
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = true
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false
    override fun onDestroyActionMode(mode: ActionMode) {
        activity.getMapActionController().editActionMode = null
    }
}
