package com.miberen.mapapp

import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceFragmentCompat
import app.bottomsheet.GeoPointInfoFragment
import app.route2.RouteSetupFragment
import btools.routingapp.BRouterService
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.prefs.V11OptionsActivity
import com.miberen.mapapp.stubs.RouteMediatorStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Offline routing with the BRouter app: the user picks "BRouter offline" as route provider on the navigation settings
 * page, then plans a route from the device to a pressed point; the BRouter app's service is a local stand-in
 * ([BRouterService]) bound as the system binds it, the route mediator's stand-in only names places.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BRouterTest {

    private val flow = StartFlow()
    private val mediator = RouteMediatorStub.start(0)
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Undoes the Pro purchase, the flow, the mediator and both base URL properties, so later tests
     * start from defaults.
     */
    @After
    fun stop() {
        StartFlow.undoPro()
        flow.stop()
        mediator.stop()
        System.clearProperty("mapapp.routing.base")
        System.clearProperty("mapapp.geocoder.base")
    }

    /** Binding the BRouter app's service (as BRouterConnection binds it) hands over the stand-in's binder. */
    private fun serveBRouter() {
        // The intent names the BRouter app's package and service class, so binding reaches the
        // local BRouterService binder registered below.
        val bind = Intent().setClassName("btools.routingapp", "btools.routingapp.BRouterService")
        // setupService creates the service so onBind can hand out its binder.
        val svc = Robolectric.setupService(BRouterService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            bind, ComponentName("btools.routingapp", "btools.routingapp.BRouterService"), svc.onBind(bind)
        )
    }

    private fun page(act: V11OptionsActivity) =
        act.supportFragmentManager.findFragmentById(R.id.prefsContainer) as PreferenceFragmentCompat

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Scrolls the page to the preference [key] and taps its row, which shows [title]. */
    private fun tapRow(act: V11OptionsActivity, key: String, title: String) {
        // Scrolls so the row is laid out; the two frames let the list lay out and draw after
        // scrolling.
        page(act).scrollToPreference(key)
        flow.frame(act)
        flow.frame(act)
        val list = page(act).listView
        (0 until list.childCount).map { list.getChildAt(it) }.last { title in texts(it) }.performClick()
        flow.idle()
    }

    @Test
    fun aRoutePlannedWithBRouterOfflineFollowsItsTrack() {
        // Both base URLs point at the mediator, so no request leaves the test.
        System.setProperty("mapapp.routing.base", mediator.baseUrl())
        System.setProperty("mapapp.geocoder.base", mediator.baseUrl())
        serveBRouter()
        StartFlow.buyPro()
        StartFlow.deviceAt(19.4326, -99.1332)
        val map = flow.openMap(waitForService = true)

        // map menu Settings -> Navigation -> Route provider -> "BRouter offline"
        shadowOf(map).clickMenuItem(R.string.menu_settings)
        val options = flow.follow(map, V11OptionsActivity::class.java)
        tapRow(options, "ps_cat_navigation", "Navigation")
        tapRow(options, "routeprovider_id", "Route provider")
        // The list preference shows its choices in a dialog fragment under this tag.
        val dlg = page(options).parentFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as DialogFragment
        val list = (dlg.dialog as AlertDialog).listView
        val labels = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // Clicks by the label's index, so the test does not depend on the order of providers.
        list.performItemClick(null, labels.indexOf("BRouter offline"), 0)
        flow.idle()
        assertTrue(flow.textsOnScreen(options).contains("BRouter offline"))
        flow.screenshot(options, java.io.File("target/brouter-settings.png"))
        options.finish()
        flow.idle()

        // long press on the map centre, the position sheet's Route
        map.getMapView().setZoomLevel(12)
        map.getMapView().setMapCenter(AGeoPoint(19.45, -99.10))
        val mv = map.getMapView()
        flow.longPress(mv, mv.width / 2f, mv.height / 2f)
        assertTrue(flow.waitFor { map.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") is GeoPointInfoFragment })
        map.findViewById<View>(R.id.bt_route).performClick()
        assertTrue(flow.waitFor { map.findViewById<View>(R.id.btStart)?.isEnabled == true })
        flow.screenshot(map, java.io.File("target/brouter-route.png"))
        // From 19.4326,-99.1332 to 19.45,-99.10 is about 1.92 km north and 3.49 km east, √(1.92² +
        // 3.49²) ≈ 3.98 km.
        assertTrue(flow.textsOnScreen(map).toString(), "3.98 km" in flow.textsOnScreen(map))

        // the route is the stand-in's track: straight from the device to the point, a point about every 100 m
        val setup = map.supportFragmentManager.findFragmentByTag("frag_calc_route_on_map") as RouteSetupFragment
        val track = setup.viewModel.selectedRouteData.value!!.getViaPoints()!!
        // No fetchRoute request reached the mediator, so the route did not come from it.
        assertTrue(mediator.requests().none { it.contains("fetchRoute") })
        // 3.98 km: 40 steps
        val n = track.size - 1
        // 3.98 km in steps of about 100 m gives 40 segments, or 41 points.
        assertEquals(40, n)
        assertEquals(19.4326, track.first().latitude, 1e-6)
        assertEquals(-99.1332, track.first().longitude, 1e-6)
        val last = track.last()
        // Each point lies on the straight line at fraction i/n of the way.
        for ((i, p) in track.withIndex()) {
            val f = i / n.toDouble()
            assertEquals(19.4326 + (last.latitude - 19.4326) * f, p.latitude, 1e-5)
            // Adding 99.1332 is subtracting the start longitude of -99.1332.
            assertEquals(-99.1332 + (last.longitude + 99.1332) * f, p.longitude, 1e-5)
        }
        // The end lies within 0.01° of the map centre, so the long press hit the centre.
        assertEquals(19.45, last.latitude, 0.01)
        assertEquals(-99.10, last.longitude, 0.01)
    }
}
