package locks

import android.content.Context
import app.location.DefaultLocationSource
import app.location.LocationSource

/**
 * Creates the location sources of an app by their type id. Apps with their own location providers
 * override [createLocationSource].
 */
open class LockObject {

    /**
     * Create the location source for [typeId]; null when this app has no source of that type.
     */
    open fun createLocationSource(ctx: Context, typeId: String): LocationSource? {
        return when (typeId) {
            TYPE_ANDROID_LOCATION_MANAGER -> DefaultLocationSource(ctx)
            else -> null
        }
    }

    companion object {
        /** The platform LocationManager based source. */
        const val TYPE_ANDROID_LOCATION_MANAGER = "ALocationProviderALM"
    }
}
