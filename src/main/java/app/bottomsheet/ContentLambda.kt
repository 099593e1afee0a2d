/*
 * Lets the fragment's composable be passed around as a plain composable lambda; each call emits
 * MainContent from the same fragment instance it was built with.
 */
package app.bottomsheet

import androidx.compose.runtime.Composable

/**
 * Content of the drawn-feature sheet: the fragment's [JPCBottomSheetVectorFeatureMainFragment.MainContent].
 */
internal class ContentLambda(
    private val receiver: JPCBottomSheetVectorFeatureMainFragment,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val fragment: JPCBottomSheetVectorFeatureMainFragment = this.receiver
        fragment.MainContent()
    }
}
