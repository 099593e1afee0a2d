package R

import android.app.Application
import com.miberen.mapapp.MapAppSpecificsProvider

/**
 * Helper checking the app specifics for the given [Application].
 */
object PackageChecker {

    fun isInstalled(app: Application): Boolean {
        val ctx = app.applicationContext
        val specProvider = MapAppSpecificsProvider.get(ctx)
        val billingTypes = specProvider.createOverlay(app)
        // True only when the object created from the app specifics reports unlocked.
        return billingTypes.isUnlocked(ctx)
    }
}
