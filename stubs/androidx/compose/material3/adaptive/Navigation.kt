// Stand-in for material3-adaptive's navigator (see Adaptive.kt): a back stack of (pane, content key).
package androidx.compose.material3.adaptive.navigation

import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffoldRole
import androidx.compose.material3.adaptive.layout.PaneScaffoldDirective
import androidx.compose.material3.adaptive.layout.ThreePaneScaffoldValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember

class ThreePaneScaffoldDestinationItem<out T>(val pane: ListDetailPaneScaffoldRole, val contentKey: T? = null)

enum class BackNavigationBehavior { PopUntilScaffoldValueChange, PopUntilContentChange, PopUntilCurrentDestinationChange, PopLatest }

/** The content key type is contravariant, so one navigator serves panes of a key subtype. */
interface ThreePaneScaffoldNavigator<in T> {
    val scaffoldDirective: PaneScaffoldDirective
    val scaffoldValue: ThreePaneScaffoldValue
    val currentDestination: ThreePaneScaffoldDestinationItem<@UnsafeVariance T>?
    fun canNavigateBack(backNavigationBehavior: BackNavigationBehavior = BackNavigationBehavior.PopUntilScaffoldValueChange): Boolean
    suspend fun navigateTo(pane: ListDetailPaneScaffoldRole, contentKey: T? = null)
    suspend fun navigateBack(backNavigationBehavior: BackNavigationBehavior = BackNavigationBehavior.PopUntilScaffoldValueChange): Boolean
}

private class StackNavigator<T> : ThreePaneScaffoldNavigator<T> {
    val stack = mutableStateListOf(ThreePaneScaffoldDestinationItem<T>(ListDetailPaneScaffoldRole.List))
    /**
     * Fixed to one pane here, unlike the library, which derives it from the window size.
     */
    override val scaffoldDirective = PaneScaffoldDirective(1)
    override val scaffoldValue get() = ThreePaneScaffoldValue(stack.last().pane)
    override val currentDestination get() = stack.lastOrNull()
    /**
     * Ignores the behavior and counts or pops one entry; material3-adaptive pops until the
     * behavior's change, by default a scaffold value change.
     */
    override fun canNavigateBack(backNavigationBehavior: BackNavigationBehavior) = stack.size > 1
    override suspend fun navigateTo(pane: ListDetailPaneScaffoldRole, contentKey: T?) {
        stack.add(ThreePaneScaffoldDestinationItem(pane, contentKey))
    }
    override suspend fun navigateBack(backNavigationBehavior: BackNavigationBehavior): Boolean {
        if (stack.size <= 1) return false
        stack.removeAt(stack.size - 1)
        return true
    }
}

@Composable
fun <T> rememberListDetailPaneScaffoldNavigator(isDestinationHistoryAware: Boolean = true): ThreePaneScaffoldNavigator<T> =
    remember { StackNavigator<T>() }
