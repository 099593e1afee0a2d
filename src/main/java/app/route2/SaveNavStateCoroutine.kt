package app.route2

import androidx.preference.PreferenceManager
import app.db.RouteDatabase
import kotlinx.coroutines.CoroutineScope
import navigation.RouteNavigator

/**
 * Applies the route title to the current route result, optionally saves the route and
 * creates the navigation data for it.
 */
internal class SaveNavStateCoroutine(private val fragment: RouteSetupFragment) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        val ctx = fragment.requireContext()
        val db = RouteDatabase.getOrCreate(ctx)
        // Without a selected route nothing is named or saved, and null is returned.
        val routeResult = fragment.viewModel.selectedRouteData.value
        return if (routeResult != null) {
            // The title is set first so that a saved route already carries it.
            routeResult.routeInfo.setName(fragment.buildRouteTitle())
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            // Saving is on by default when the preference has never been set.
            if (prefs.getBoolean("cb_nav_save_on_start", true)) {
                db.saveRoute(routeResult)
            }
            RouteNavigator.fromRouteResult(routeResult, false)
        } else null
    }
}
