package routing

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.util.Measure
import app.util.UnitFormatter
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapActivity
import com.miberen.navigation.NavigationUpdateInfo
import navigation.InstructionTextFormatter
import navigation.NavigationState

/**
 * The navigation panel on the map (tag `frag_nav_sups_on_map`), as [com.miberen.mapapp.MapActionController] shows
 * and feeds it: the next instruction with its distance (hidden by the setting `cb_nav_show_instructions`) and the
 * remaining distance of the followed route. Its advance and reroute act on the tracking service's navigation.
 */
open class ImportTaskFragment : Fragment() {

    var instructionsShown = true
        private set

    var lastUpdate: NavigationUpdateInfo? = null
        private set

    private val textFormatter = InstructionTextFormatter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_nav_panel, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.nav_bt_advance).setOnClickListener { advance() }
        view.findViewById<View>(R.id.nav_bt_reroute).setOnClickListener { reroute() }
        showUpdate()
    }

    open fun setShowInstructions(show: Boolean) {
        instructionsShown = show
        showUpdate()
    }

    open fun updateNavigationInfo(ctx: Context, info: NavigationUpdateInfo) {
        lastUpdate = info
        showUpdate()
    }

    private fun showUpdate() {
        val v = view ?: return
        val info = lastUpdate
        val ctx = v.context
        val instruction = info?.instruction
        val text = if (info?.state == NavigationState.OffRoute) ctx.getString(R.string.nav_off_route)
            else instruction?.let { textFormatter.buildText(ctx, it.instruction) }
        v.findViewById<TextView>(R.id.nav_tv_instruction).text = text
        v.findViewById<TextView>(R.id.nav_tv_instruction_dist).text = instruction?.label
        v.findViewById<View>(R.id.nav_instruction).visibility = if (instructionsShown && text != null) View.VISIBLE else View.GONE
        v.findViewById<TextView>(R.id.nav_tv_remaining).text = info?.let {
            ctx.getString(R.string.nav_remaining, UnitFormatter.formatDistanceRounded(it.remainingDistance, null, Measure())
                .formatWithValue(ctx, Measure.TextStyle2.SHORT))
        }
    }

    /** The shown instruction counts as done: the navigation goes on to the next one. */
    open fun advance() {
        (activity as? TileMapActivity)?.getTrackingService()?.advanceNavigation()
    }

    /** The navigation finds the position on the route again from the last fix. */
    open fun reroute() {
        (activity as? TileMapActivity)?.getTrackingService()?.rerouteNavigation()
    }

    open fun release() {
        lastUpdate = null
    }
}
