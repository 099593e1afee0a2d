// Stand-in for the part of androidx.compose.material3:material3-adaptive (1.0) the shape screens use; the registry
// serves no material3-adaptive artifact. One pane at a time (a phone): the list, or the detail once navigated to it.
package androidx.compose.material3.adaptive

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalMaterial3AdaptiveApi
