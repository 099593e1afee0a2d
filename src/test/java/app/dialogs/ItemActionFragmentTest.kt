/*
 * Drives the item action dialog under Robolectric inside a real FragmentActivity. Each test builds
 * the dialog's arguments, shows the dialog and idles the main looper, then reads or clicks views
 * of the resulting AlertDialog. The export test inserts two waypoints, picks GPX, names the file
 * and confirms. It then polls until a chooser intent has started and checks the file written to
 * the shared folder. The empty test checks the message shown for an empty ID array.
 */
package app.dialogs

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.db.WayPointRepository
import app.util.DialogHelper
import app.util.SharedFileHelper
import com.miberen.mapapp.R
import com.miberen.mapapp.model.WayPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The item dialog as a waypoint list opens it: pick GPX, share, find both waypoints in the file. */
@RunWith(RobolectricTestRunner::class)
class ItemActionFragmentTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own host activity.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * Lets queued main-thread work run after showing, so the fragment's dialog exists before it is
     * cast and returned.
     */
    private fun show(args: Bundle): AlertDialog {
        val dlg = ItemActionFragment().apply { arguments = args }
        DialogHelper.showDialogSafely(activity, dlg)
        shadowOf(Looper.getMainLooper()).idle()
        return dlg.dialog as AlertDialog
    }

    @Test
    fun exportsTwoWaypointsAsGpx() {
        val repo = WayPointRepository.getOrCreate(activity)
        // The IDs returned by the inserts, in insertion order, become the dbItemIDs argument.
        val ids = longArrayOf(
            repo.insertWayPoint(WayPoint("Zocalo", 19.4326, -99.1332, 2240.0, 1L)),
            repo.insertWayPoint(WayPoint("Teotihuacan", 19.6925, -98.8438, 2300.0, 2L))
        )
        // The description counts the IDs passed in: two IDs give "Waypoints (2)".
        val dlg = show(Bundle().apply { putInt("dbItemType", 0); putLongArray("dbItemIDs", ids) })
        assertEquals("Waypoints (2)", dlg.findViewById<TextView>(R.id.tvItemDescription).text.toString())
        val formats = dlg.findViewById<RadioGroup>(R.id.rgExportFormat)
        (0 until formats.childCount).map { formats.getChildAt(it) as RadioButton }.first { it.text == "GPX" }.performClick()
        dlg.findViewById<EditText>(R.id.etExportName).setText("two_wps")
        // Confirming only starts the export; the share arrives later, so the loop below waits for
        // it.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // shared through the FileProvider: the file lands in the shared folder and a chooser starts
        val file = File(SharedFileHelper.getSharedDir(activity), "two_wps.gpx")
        var started: Intent? = null
        // Polls for up to 20 s. Each round idles the looper so posted results reach the main
        // thread, then sleeps 20 ms to let background work go on.
        val end = System.currentTimeMillis() + 20_000
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            started = shadowOf(activity).nextStartedActivity
            Thread.sleep(20)
        }
        assertEquals(Intent.ACTION_CHOOSER, started?.action)
        // The file is read only after the chooser was seen. Checking 19.6925 shows that
        // coordinates are written, not only names.
        val gpx = file.readText()
        assertTrue(gpx, gpx.contains("Zocalo") && gpx.contains("Teotihuacan") && gpx.contains("19.6925"))
    }

    @Test
    fun noItemsSaysSo() {
        // With an empty ID array the dialog shows only a message, found under
        // android.R.id.message.
        val dlg = show(Bundle().apply { putInt("dbItemType", 0); putLongArray("dbItemIDs", longArrayOf()) })
        val msg = dlg.findViewById<TextView>(android.R.id.message).text.toString()
        assertEquals(activity.getString(R.string.dlg_no_items_to_share), msg)
    }
}
