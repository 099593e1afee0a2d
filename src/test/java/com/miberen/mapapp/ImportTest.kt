/*
 * Runs each supported geodata format through the import screen with Robolectric and checks the
 * waypoint, track and route stores afterwards. open builds the screen from a VIEW or SEND intent
 * and waits until it has read the file, pressImport presses Import and waits for the screen to
 * finish, and listRows opens the list screen it started. The tests run in name order with shared
 * stores: the free-user check comes first, and the later tests compare store counts or look for
 * names unique to each test. waitFor drives the main looper with a 20 s limit.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.db.RouteDatabase
import app.db.TrackDatabase
import app.db.WayPointRepository
import com.android.billingclient.api.Purchase
import com.miberen.mapapp.lists.TrackListActivity
import com.miberen.mapapp.lists.WaypointListActivity
import com.miberen.mapapp.wizard.ImportGeoDataActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Import of geodata files as the user starts it: another app opens a file with the import screen (VIEW), the screen
 * reads it and lists what it holds, the user presses Import, and the items land in the databases.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ImportTest {

    private val app = RuntimeEnvironment.getApplication()

    init {
        // Sets up the tracking service StartFlow serves before any screen is built.
        StartFlow.serveTrackingService()
    }

    /**
     * These getters fetch the shared store instances each time they are used.
     */
    private val waypoints get() = WayPointRepository.getOrCreate(app)
    private val tracks get() = TrackDatabase.getOrCreate(app)
    private val routes get() = RouteDatabase.getOrCreate(app)

    /**
     * Importing is a pro feature: Play reports that the test user bought the pro version (the SKU as
     * DefaultTileSource names it). The billing manager and the stores live as long as the test JVM, so the purchase
     * holds for the later tests (they run by name, the free user's first) and counts are compared before and after.
     */
    private fun open(file: File, action: String = Intent.ACTION_VIEW): ImportGeoDataActivity {
        // VIEW carries the file as the intent's data; any other action carries it as EXTRA_STREAM,
        // as SEND does.
        val intent = if (action == Intent.ACTION_VIEW) Intent(action, Uri.fromFile(file))
        else Intent(action).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        val screen = Robolectric.buildActivity(ImportGeoDataActivity::class.java, intent).setup().get()
        val status = screen.findViewById<TextView>(R.id.tv_status)
        // Reading has finished once the progress fragment "frg_pgr" is gone and the status line
        // has text.
        waitFor { screen.supportFragmentManager.findFragmentByTag("frg_pgr") == null && status.text.isNotEmpty() }
        return screen
    }

    /**
     * Presses Import and waits until the screen closes. It then opens the list of what was imported; the route list
     * is not in the build yet (README), so that last step fails with ClassNotFoundException for routes.
     */
    private fun pressImport(screen: ImportGeoDataActivity) {
        screen.findViewById<View>(R.id.b_import).performClick()
        waitFor { screen.isFinishing }
    }

    /** The list screen the import screen opened last, and the names of its rows once they show. */
    private fun listRows(screen: ImportGeoDataActivity, list: Class<out Activity>): List<String> {
        val intent = shadowOf(screen).nextStartedActivity
        // The import screen must have started the given list class.
        assertEquals(list.name, intent.component!!.className)
        val shown = Robolectric.buildActivity(list, intent).setup().get()
        val rv = shown.findViewById<RecyclerView>(R.id.recyclerView)
        fun rows() = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.idOrMissing_name).text.toString() }
        // Each pass measures and lays out the RecyclerView by hand so rows get bound. Only
        // laid-out rows, within 1000×2000 px, are read.
        waitFor { rv.measure(0, 0); rv.layout(0, 0, 1000, 2000); rows().isNotEmpty() }
        return rows()
    }

    /**
     * Idles the main looper and sleeps 20 ms per pass until done holds or 20 s pass; it returns
     * either way, without failing. An exception is swallowed only when a ClassNotFoundException
     * appears somewhere in its cause chain; all others are rethrown.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            try {
                shadowOf(Looper.getMainLooper()).idle()
            } catch (e: Exception) {
                if (generateSequence<Throwable>(e) { it.cause }.none { it is ClassNotFoundException }) throw e
            }
            Thread.sleep(20)
        }
    }

    private fun file(name: String, text: String) = File(app.filesDir, name).apply { writeText(text) }

    /**
     * Writes a zip with the one entry holding the text, for the KMZ and own-archive tests.
     */
    private fun zip(name: String, entry: String, text: String) = File(app.filesDir, name).apply {
        ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry(entry)); it.write(text.toByteArray()); it.closeEntry() }
    }

    /**
     * "1=1" matches every row, so this is the set of all stored waypoint names.
     */
    private fun waypointNames() = waypoints.queryWayPoints("1=1", arrayOf()).map { it.getName() }.toSet()

    /**
     * Three track points in one segment; the last has no elevation, and the import still counts
     * all 3 points.
     */
    private val gpxTrack = """<?xml version="1.0"?><gpx version="1.1" creator="t" xmlns="http://www.topografix.com/GPX/1/1">
        <trk><name>Morning walk</name><trkseg>
        <trkpt lat="19.43" lon="-99.13"><ele>2240</ele><time>2024-01-01T10:00:00Z</time></trkpt>
        <trkpt lat="19.44" lon="-99.14"><ele>2241</ele><time>2024-01-01T10:05:00Z</time></trkpt>
        <trkpt lat="19.45" lon="-99.15"><time>2024-01-01T10:10:00Z</time></trkpt></trkseg></trk></gpx>"""

    /** Each test names its waypoints after its format: the stores keep the earlier tests' waypoints. */
    private fun kmlPoints(tag: String) = """<?xml version="1.0" encoding="UTF-8"?><kml xmlns="http://www.opengis.net/kml/2.2">
        <Document><name>Doc</name><Placemark><name>Zocalo $tag</name><Point><coordinates>-99.13,19.43,2240</coordinates>
        </Point></Placemark><Placemark><name>Guadalajara $tag</name><Point><coordinates>-103.35,20.67,0</coordinates>
        </Point></Placemark></Document></kml>"""

    @Test
    fun buyingProUnlocksTheImportOfGpxWaypoints() {
        val gpx = file("w.gpx", """<?xml version="1.0"?><gpx version="1.1" creator="t" xmlns="http://www.topografix.com/GPX/1/1">
            <wpt lat="19.43" lon="-99.13"><ele>2240</ele><name>Zocalo GPX</name></wpt>
            <wpt lat="20.67" lon="-103.35"><name>Guadalajara GPX</name></wpt></gpx>""")
        val free = open(gpx)
        // For the free user, Import is disabled and the dialog's "piap" argument is true.
        assertFalse(free.findViewById<View>(R.id.b_import).isEnabled)
        assertTrue(free.supportFragmentManager.findFragmentByTag("dialog")!!.requireArguments().getBoolean("piap"))

        StartFlow.buyPro()
        val screen = open(gpx)
        // The waypoint radio button is picked for a file of wpt elements.
        assertTrue(screen.findViewById<RadioButton>(R.id.rb_wp).isChecked)
        pressImport(screen)
        assertTrue(waypointNames().containsAll(listOf("Zocalo GPX", "Guadalajara GPX")))
        // the import ends on the waypoint list, the file's waypoints in a folder named after it
        assertTrue(listRows(screen, WaypointListActivity::class.java).contains("w.gpx"))
    }

    @Test
    fun gpxTrackLandsInTheTrackStoreWithItsPoints() {
        StartFlow.buyPro()
        val screen = open(file("t.gpx", gpxTrack))
        // A file with a trk is preset to import as a track.
        assertTrue(screen.findViewById<RadioButton>(R.id.rb_track).isChecked)
        val before = tracks.countTracks()
        pressImport(screen)
        assertEquals(before + 1, tracks.countTracks())
        // The new track is read by id before + 1.
        val track = tracks.getTrack(before + 1)!!
        assertEquals(3, track.getSegments().sumOf { it.getPoints()!!.size })
        assertTrue(listRows(screen, TrackListActivity::class.java).contains("Morning walk"))
    }

    @Test
    fun gpxTrackChosenAsRouteLandsInTheRouteStore() {
        StartFlow.buyPro()
        val screen = open(file("r.gpx", gpxTrack))
        // Choosing the route radio button sends the same track file to the route store; the track
        // count must not change.
        screen.findViewById<RadioButton>(R.id.rb_route).isChecked = true
        val routesBefore = routes.countRoutes()
        val tracksBefore = tracks.countTracks()
        pressImport(screen)
        assertEquals(routesBefore + 1, routes.countRoutes())
        assertEquals(tracksBefore, tracks.countTracks())
    }

    @Test
    fun kmlPlacemarksLandAsWaypoints() {
        StartFlow.buyPro()
        pressImport(open(file("p.kml", kmlPoints("KML"))))
        assertTrue(waypointNames().containsAll(listOf("Zocalo KML", "Guadalajara KML")))
    }

    @Test
    fun kmzSharedWithSendLandsAsWaypoints() {
        StartFlow.buyPro()
        // The KMZ comes through a SEND intent, so the screen reads the URI from EXTRA_STREAM and
        // unpacks doc.kml from the zip.
        pressImport(open(zip("p.kmz", "doc.kml", kmlPoints("KMZ")), Intent.ACTION_SEND))
        assertTrue(waypointNames().containsAll(listOf("Zocalo KMZ", "Guadalajara KMZ")))
    }

    @Test
    fun tcxActivityLandsAsTrack() {
        StartFlow.buyPro()
        val screen = open(file("a.tcx", """<?xml version="1.0" encoding="UTF-8"?>
            <TrainingCenterDatabase xmlns="http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2"><Activities>
            <Activity Sport="Running"><Id>2024-01-01T10:00:00Z</Id><Lap StartTime="2024-01-01T10:00:00Z"><Track>
            <Trackpoint><Time>2024-01-01T10:00:00Z</Time><Position><LatitudeDegrees>19.43</LatitudeDegrees>
            <LongitudeDegrees>-99.13</LongitudeDegrees></Position><AltitudeMeters>2240</AltitudeMeters></Trackpoint>
            <Trackpoint><Time>2024-01-01T10:01:00Z</Time><Position><LatitudeDegrees>19.44</LatitudeDegrees>
            <LongitudeDegrees>-99.14</LongitudeDegrees></Position><AltitudeMeters>2241</AltitudeMeters></Trackpoint>
            </Track></Lap></Activity></Activities></TrainingCenterDatabase>"""))
        val before = tracks.countTracks()
        pressImport(screen)
        assertEquals(before + 1, tracks.countTracks())
        assertEquals(2, tracks.getTrack(before + 1)!!.getSegments().sumOf { it.getPoints()!!.size })
    }

    @Test
    fun csvRowsLandAsWaypoints() {
        StartFlow.buyPro()
        // Rows are separated by semicolons; the second row's description is empty, and both must
        // import.
        pressImport(open(file("w.csv", "Zocalo CSV;centre;19.43;-99.13;2240;2024-01-01T10:00:00Z;0\n" +
            "Guadalajara CSV;;20.67;-103.35;0;2024-01-01T10:00:00Z;0\n")))
        assertTrue(waypointNames().containsAll(listOf("Zocalo CSV", "Guadalajara CSV")))
    }

    @Test
    fun ownWaypointArchiveLandsAsWaypoints() {
        StartFlow.buyPro()
        // A zip holding a JSON array of waypoints; the second entry has no "alt" and still
        // imports.
        pressImport(open(zip("w.mwpz", "wp.atlwp", """[{"name":"Zocalo own","lat":19.43,"lon":-99.13,"timestamp":1700000000000,
            "alt":2240},{"name":"Guadalajara own","lat":20.67,"lon":-103.35,"timestamp":1700000000000}]""")))
        assertTrue(waypointNames().containsAll(listOf("Zocalo own", "Guadalajara own")))
    }

    @Test
    fun malformedFileEndsInTheErrorMessageAndNothingIsImported() {
        StartFlow.buyPro()
        val before = waypoints.countWayPoints()
        // The last element is cut off, so the XML parser fails while the screen reads the file.
        val screen = open(file("bad.gpx", "<gpx><wpt lat=\"1\" lon=\"2\"><name>x</name></wp"))
        val status = screen.findViewById<TextView>(R.id.tv_status).text.toString()
        // The status shows the parser's message; the assertion prints the status if it fails.
        assertTrue(status, status.contains("must be terminated"))
        assertNotNull(screen.supportFragmentManager.findFragmentByTag("dialog"))
        assertFalse(screen.findViewById<View>(R.id.b_import).isEnabled)
        assertEquals(before, waypoints.countWayPoints())
    }
}
