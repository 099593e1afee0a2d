/*
 * Stand-in for androidx.compose.material3.adaptive.navigation (material3-adaptive is not served by the registry):
 * the navigator of a one-pane list/detail scaffold, with a back stack of destinations.
 */
package androidx.compose.material3.adaptive.navigation

import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffoldRole
import androidx.compose.material3.adaptive.layout.PaneScaffoldDirective
import androidx.compose.material3.adaptive.layout.ThreePaneScaffoldValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember

/** A destination: the pane and the content shown in it. */
class ThreePaneScaffoldDestinationItem<out T>(val pane: ListDetailPaneScaffoldRole, val contentKey: T? = null)

/** Goes between the panes; the content key type is contravariant, so one navigator serves panes of a key subtype. */
interface ThreePaneScaffoldNavigator<in T> {
    val scaffoldDirective: PaneScaffoldDirective
    val scaffoldValue: ThreePaneScaffoldValue
    val currentDestination: ThreePaneScaffoldDestinationItem<@UnsafeVariance T>?
    fun canNavigateBack(): Boolean
    suspend fun navigateTo(pane: ListDetailPaneScaffoldRole, contentKey: T? = null)
    suspend fun navigateBack(): Boolean
}

private class OnePaneNavigator<T> : ThreePaneScaffoldNavigator<T> {
    private val stack = mutableStateListOf(ThreePaneScaffoldDestinationItem<T>(ListDetailPaneScaffoldRole.List))
    override val scaffoldDirective = PaneScaffoldDirective()
    override val scaffoldValue get() = ThreePaneScaffoldValue(stack.last().pane)
    override val currentDestination get() = stack.lastOrNull()
    override fun canNavigateBack() = stack.size > 1
    override suspend fun navigateTo(pane: ListDetailPaneScaffoldRole, contentKey: T?) {
        stack.add(ThreePaneScaffoldDestinationItem(pane, contentKey))
    }
    override suspend fun navigateBack(): Boolean {
        if (stack.size <= 1) return false
        stack.removeAt(stack.size - 1)
        return true
    }
}

/** The navigator of a list/detail scaffold, starting on the list. */
@Composable
fun <T> rememberListDetailPaneScaffoldNavigator(isDestinationHistoryAware: Boolean = true): ThreePaneScaffoldNavigator<T> =
    remember { OnePaneNavigator<T>() }
