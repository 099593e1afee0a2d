/*
 * Stand-in for the opt-in marker of androidx.compose.material3.adaptive (material3-adaptive is not served by the
 * registry): the list/detail scaffold of the multiple-shape import needs only these few members.
 */
package androidx.compose.material3.adaptive

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalMaterial3AdaptiveApi
