/*
 * Wraps one stop waypoint and its active flag as lazy-list item content, rendering it through the
 * fragment's StopItemRow and ignoring the item scope.
 */
package app.jpc.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.miberen.mapapp.model.WayPoint

internal class StopItemLazyContent(
    private val fragment: DisableStopLocationsDialogFragment,
    private val point: WayPoint,
    private val active: Boolean
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        fragment.StopItemRow(point, active)
    }
}
