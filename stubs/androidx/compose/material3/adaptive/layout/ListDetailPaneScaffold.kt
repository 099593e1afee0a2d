/*
 * Stand-in for androidx.compose.material3.adaptive.layout (material3-adaptive is not served by the registry): a
 * list/detail scaffold for one pane at a time, as on a phone. The navigator's value says which pane shows.
 */
package androidx.compose.material3.adaptive.layout

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The role of a pane in the list/detail scaffold. */
enum class ListDetailPaneScaffoldRole { List, Detail, Extra }

/** How many panes the scaffold shows side by side (here: one). */
class PaneScaffoldDirective(val maxHorizontalPartitions: Int = 1)

/** Which pane the scaffold shows. */
class ThreePaneScaffoldValue(val shown: ListDetailPaneScaffoldRole)

/** The scope of a pane's content. */
interface ThreePaneScaffoldPaneScope {
    val role: ListDetailPaneScaffoldRole
}

/** A pane's content (shown without animation here). */
@Composable
fun ThreePaneScaffoldPaneScope.AnimatedPane(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(modifier) { content() }
}

private class PaneScope(override val role: ListDetailPaneScaffoldRole) : ThreePaneScaffoldPaneScope

/** Shows the list pane, or the detail pane once the navigator went to it. */
@Composable
fun ListDetailPaneScaffold(
    directive: PaneScaffoldDirective,
    value: ThreePaneScaffoldValue,
    listPane: @Composable ThreePaneScaffoldPaneScope.() -> Unit,
    detailPane: @Composable ThreePaneScaffoldPaneScope.() -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier) {
        if (value.shown == ListDetailPaneScaffoldRole.List) PaneScope(ListDetailPaneScaffoldRole.List).listPane()
        else PaneScope(ListDetailPaneScaffoldRole.Detail).detailPane()
    }
}
