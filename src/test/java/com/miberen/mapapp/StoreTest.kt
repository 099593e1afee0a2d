/*
 * Drives the app from its map screen under Robolectric to check the pro upgrade paths and the
 * crash recovery. Each test opens the map through StartFlow and follows the activities that menu
 * items start. It then reads results from views, toasts, started intents and the default shared
 * preferences. In the free state the store dialog reports billing unavailable. After
 * StartFlow.buyPro the system check reports the pro version and offers no store dialog.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.android.billingclient.api.Purchase
import com.miberen.mapapp.util.RecoveryStartActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The go-pro screens, the pro version check and the crash recovery, from the map screen. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {

    private val flow = StartFlow()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopServer() = flow.stop()

    /** The free user: the billing manager lives as long as the test JVM, so one another test's purchase is dropped. */
    private fun openMap(): TileMapActivity {
        // Runs before every map opening, so the map starts from the reset tile source state.
        DefaultTileSource.reset()
        return flow.openMap()
    }

    /** Play reports the pro purchase (as in ImportTest). */
    /** The store dialog shown on [screen], once it has its answer from the store. */
    private fun storeDialog(screen: FragmentActivity): View {
        // The fragment may not be added yet, may be another type or may lack its view, so the
        // lookup is polled until all three hold.
        assertTrue(flow.waitFor { (screen.supportFragmentManager.findFragmentByTag("dialog") as? BaseStoreDialogFragment)?.view != null })
        return (screen.supportFragmentManager.findFragmentByTag("dialog") as BaseStoreDialogFragment).requireView()
    }

    private fun systemCheck(map: TileMapActivity): SystemCheckActivity {
        // Reaches the check as a user would: map menu to About, then About's menu item with id 16.
        shadowOf(map).clickMenuItem(R.string.menu_about)
        val about = flow.follow(map, AboutActivity::class.java)
        shadowOf(about).clickMenuItem(16)
        val check = flow.follow(about, SystemCheckActivity::class.java)
        // Checks run asynchronously, and callers read single lines, so this waits for the summary
        // text first.
        assertTrue(flow.waitFor { "All checks passed" in flow.textsOnScreen(check) })
        return check
    }

    @Test
    fun goProShowsTheStoreAndTheVersionCheckTheFreeThenTheProState() {
        val map = openMap()
        shadowOf(map).clickMenuItem(R.string.menu_go_pro)
        val goPro = flow.follow(map, MiberenInHouseAdsGoProActivity::class.java)
        val store = storeDialog(goPro)
        // no products without Google Play: the store's answer and the way to the store listing
        assertTrue(flow.waitFor { store.findViewById<TextView>(R.id.bslv_tv_state).text == "billing unavailable" })
        val openStore = store.findViewById<View>(R.id.bslv_bt_open_play_store)
        assertEquals(View.VISIBLE, openStore.visibility)
        openStore.performClick()
        // The open-store button starts an ACTION_VIEW intent whose data must equal the specifics
        // provider's base URI.
        val market = shadowOf(goPro).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals(MapAppSpecificsProvider.get(app).getBaseUri(), market.data)

        // the pro version check of the system check: the free version, and the purchase offered
        val free = systemCheck(map)
        assertTrue(flow.textsOnScreen(free).toString(), "Checking version: Free version" in flow.textsOnScreen(free))
        storeDialog(free)

        // From here the pro purchase is reported, so the next check must show the pro version and
        // toast it, and it must show no store dialog.
        StartFlow.buyPro()
        val pro = systemCheck(map)
        assertTrue(flow.textsOnScreen(pro).toString(), "Checking version: PRO Version" in flow.textsOnScreen(pro))
        assertEquals("Pro version enabled", ShadowToast.getTextOfLatestToast())
        assertTrue(pro.supportFragmentManager.findFragmentByTag("dialog") == null)
    }

    @Test
    fun subscriptionPageIsNotAvailableAndTheBannerTestScreenOpensTheStore() {
        val map = openMap()
        shadowOf(map).clickMenuItem(R.string.menu_manage_subscription)
        val manage = flow.follow(map, ManageCurrentSubscriptionActivity::class.java)
        // With nothing to manage, the screen finishes at once and explains why in a toast.
        assertTrue(manage.isFinishing)
        assertEquals("Managing the subscription is not available", ShadowToast.getTextOfLatestToast())

        shadowOf(map).clickMenuItem(R.string.menu_go_pro_banner_test)
        val banner = flow.follow(map, TestGoProAdBannerActivity::class.java)
        assertTrue("Go Pro: more maps, import, backup and no ads" in flow.textsOnScreen(banner))
        banner.findViewById<View>(R.id.fl_container).performClick()
        storeDialog(banner)
    }

    @Test
    fun aCrashOpensTheRecoveryWhichClearsTheLayerSelectionAndRestartsToTheMap() {
        val map = openMap()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // commit writes synchronously, so the layer selection is stored before the crash happens.
        prefs.edit().putLong("map.layer.id", 424242L).putString("map.tiledoverlays.ids", "1,2").commit()

        // a background thread of the app dies of an uncaught exception
        Thread { throw IllegalStateException("crash for the test") }.apply { start(); join() }
        // join lets the uncaught exception handler finish before the intent it started is read
        // from the application.
        val recoveryIntent = shadowOf(app).nextStartedActivity
        assertEquals(RecoveryStartActivity::class.java.name, recoveryIntent.component!!.className)
        // Robolectric does not launch started activities itself, so the recovery screen is built
        // from the captured intent.
        val recovery = Robolectric.buildActivity(RecoveryStartActivity::class.java, recoveryIntent).setup().get()

        var restart: Intent? = null
        // Each poll advances the main looper by 500 ms of virtual time so the recovery's delayed
        // work can run, then checks for the restart intent.
        assertTrue(flow.waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            restart = shadowOf(recovery).nextStartedActivity
            restart != null
        })
        assertFalse(prefs.contains("map.layer.id"))
        assertFalse(prefs.contains("map.tiledoverlays.ids"))
        assertTrue(restart!!.getBooleanExtra("recovery_mode", false))
        assertTrue(recovery.isFinishing)

        // The restart goes through the start activity, which must pass the recovery_mode extra on
        // to the map it opens.
        val start = Robolectric.buildActivity(MapAppStartActivity2::class.java, restart).setup().get()
        val restarted = flow.follow(start, TileMapActivity::class.java)
        assertTrue(restarted.intent.getBooleanExtra("recovery_mode", false))
        assertNotNull(restarted.getMapView())
        assertTrue(map !== restarted)
    }
}
