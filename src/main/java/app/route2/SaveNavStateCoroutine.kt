package app.route2

import androidx.preference.PreferenceManager
import app.db.RouteDatabase
import app.navigation.RouteNavigator
import kotlinx.coroutines.CoroutineScope

/**
 * Applies the route title to the current route result, optionally saves the route and
 * creates the navigation data for it.
 */
internal class SaveNavStateCoroutine(private val fragment: RouteSetupFragment) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        val ctx = fragment.requireContext()
        val db = RouteDatabase.getInstance(ctx)
        val routeResult = fragment.viewModel.routeResult.value
        return if (routeResult != null) {
            routeResult.routeInfo.name = fragment.routeTitle
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            if (prefs.getBoolean("cb_nav_save_on_start", true)) {
                db.saveRoute(routeResult)
            }
            RouteNavigator.fromRoute(routeResult)
        } else null
    }
}
