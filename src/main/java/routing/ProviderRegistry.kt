package routing

import android.content.Context
import androidx.preference.PreferenceManager
import app.routing.RouteProvider2
import com.miberen.mapapp.MapAppSpecificsProvider

/**
 * The routing providers the flavour registers (`LayerProvider.getLayerNames()`, e.g. the online route mediator and
 * offline BRouter in `MexicoMapAppSpecifics`), and the one the user picked (preference `routeprovider_id`).
 */
object ProviderRegistry {

    const val PREF_PROVIDER_ID = "routeprovider_id"

    fun getProviders(ctx: Context): List<RouteProvider2> =
        MapAppSpecificsProvider.get(ctx).getLayerNames()?.filterIsInstance<RouteProvider2>() ?: emptyList()

    fun getProviderById(ctx: Context, id: String?): RouteProvider2? = getProviders(ctx).firstOrNull { it.id == id }

    /** The picked provider, else the first registered one. */
    fun getDefaultProvider(ctx: Context): RouteProvider2? {
        val id = PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREF_PROVIDER_ID, null)
        return getProviderById(ctx, id) ?: getProviders(ctx).firstOrNull()
    }

    fun getActiveProvider(ctx: Context): RouteProvider2? = getDefaultProvider(ctx)
}
