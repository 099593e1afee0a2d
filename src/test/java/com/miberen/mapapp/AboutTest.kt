/*
 * Starts the app at its map screen through StartFlow and follows menu items into About, Help,
 * recommendation and rating. Each step clicks a menu item or view, then follow() or
 * nextStartedActivity picks up the activity that was started. Dialogs are looked up by the
 * fragment tag "dialog" after idling, so the fragment is attached first. flow.stop() runs after
 * every test.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** About, help, recommending and rating the app, from the map screen's options menu. */
@RunWith(RobolectricTestRunner::class)
class AboutTest {

    /**
     * One StartFlow per test instance, and so one per test.
     */
    private val flow = StartFlow()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopServer() = flow.stop()

    @Test
    fun aboutShowsTheVersionAndOpensPolicyLicencesAndSystemCheck() {
        val map = flow.openMap()
        shadowOf(map).clickMenuItem(R.string.menu_about)
        val about = flow.follow(map, AboutActivity::class.java)
        val version = about.findViewById<TextView>(R.id.version).text.toString()
        assertTrue(version, version.startsWith("Version : "))
        assertEquals("Revision: not available", about.findViewById<TextView>(R.id.revision).text.toString())

        about.findViewById<android.view.View>(R.id.privacyPolicy).performClick()
        // nextStartedActivity consumes the intent, so each click is matched against its own
        // intent.
        assertEquals(PrivacyPolicyFragmentActivity::class.java.name, shadowOf(about).nextStartedActivity.component!!.className)
        about.findViewById<android.view.View>(R.id.licenses).performClick()
        assertEquals(SoftwareLicensesFragmentActivity::class.java.name, shadowOf(about).nextStartedActivity.component!!.className)

        // the system info, then the system check: this flavour names no checks, so all pass
        shadowOf(about).clickMenuItem(17)
        // Idles so the dialog fragment added by the menu action is attached before the tag lookup.
        flow.idle()
        val info = (about.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog as AlertDialog
        assertTrue(info.findViewById<TextView>(android.R.id.message).text.isNotEmpty())
        // Dismissed so the info dialog is closed before the next menu item is clicked.
        info.dismiss()
        shadowOf(about).clickMenuItem(16)
        val check = flow.follow(about, SystemCheckActivity::class.java)
        // The check finishes asynchronously, so waitFor polls the visible texts.
        assertTrue(flow.waitFor { "All checks passed" in flow.textsOnScreen(check) })
        // The outcome is also stored in the default preferences under all_syschecks_passed.
        assertTrue(androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("all_syschecks_passed", false))
    }

    @Test
    fun helpListsItsIndexAndRecommendingAndRatingGoToTheStore() {
        val map = flow.openMap()
        shadowOf(map).clickMenuItem(R.string.help)
        val help = flow.follow(map, HelpActivity::class.java)
        val list = help.findViewById<ExpandableListView>(R.id.list_index)
        val index = list.expandableListAdapter
        // Group views are built straight from the adapter, with isExpanded true and no recycled
        // view.
        assertEquals(listOf("The map", "Waypoints, tracks and routes", "Search"),
            (0 until index.groupCount).map { (index.getGroupView(it, true, null, list) as TextView).text.toString() })
        // The second group, "Waypoints, tracks and routes", has one child.
        assertEquals(1, index.getChildrenCount(1))

        shadowOf(map).clickMenuItem(R.string.menu_recommend)
        val recommend = flow.follow(map, AppRecommendationActivity::class.java)
        val chooser = shadowOf(recommend).nextStartedActivity
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text must contain the app's package name.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!, send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(app.packageName))

        // rating: Later is remembered, Rate now goes to the store listing
        shadowOf(map).clickMenuItem(R.string.menu_rate)
        flow.idle()
        // Looked up again on every call, because each menu click shows a new dialog fragment under
        // the same tag.
        fun dialog() = (map.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog as AlertDialog
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        flow.idle()
        // The "rating" preference file, opened in private mode (0), remembers the Later choice.
        assertTrue(app.getSharedPreferences("rating", 0).getBoolean("ask_later", false))
        shadowOf(map).clickMenuItem(R.string.menu_rate)
        flow.idle()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        flow.idle()
        assertTrue(app.getSharedPreferences("rating", 0).getBoolean("rated", false))
        // After Rate now, the started activity is RatingForwardActivity.
        assertEquals(RatingForwardActivity::class.java.name, shadowOf(map).nextStartedActivity.component!!.className)
    }
}
