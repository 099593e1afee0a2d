package routing

import android.content.Context
import androidx.fragment.app.Fragment
import com.miberen.navigation.NavigationUpdateInfo

/**
 * The navigation panel on the map (tag `frag_nav_sups_on_map`), as [com.miberen.mapapp.MapActionController] shows
 * and feeds it. Its content (instruction, distance, reroute) comes with the navigation job; until then it keeps the
 * last update and the instruction setting.
 */
open class ImportTaskFragment : Fragment() {

    var instructionsShown = true
        private set

    var lastUpdate: NavigationUpdateInfo? = null
        private set

    open fun setShowInstructions(show: Boolean) {
        instructionsShown = show
    }

    open fun updateNavigationInfo(ctx: Context, info: NavigationUpdateInfo) {
        lastUpdate = info
    }

    open fun advance() {}

    open fun reroute() {}

    open fun release() {
        lastUpdate = null
    }
}
