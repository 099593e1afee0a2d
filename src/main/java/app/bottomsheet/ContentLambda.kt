package app.bottomsheet

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ContentLambda(
    private val receiver: JPCBottomSheetVectorFeatureMainFragment,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        int: Int,
    ) {
        if (((int and 0x3) != 0x2) || (!composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1935201358,
                    int,
                    -1,
                    "com.miberen.mapapp.bottomsheet.JPCBottomSheetVectorFeatureMainFragment.onCreateView.<anonymous>.<anonymous>.<anonymous> (JPCBottomSheetVectorFeatureMainFragment.kt:75)",
                )
            }
            val fragment: JPCBottomSheetVectorFeatureMainFragment = this.receiver
            fragment.mainContentEntry(composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
