package com.miberen.mapapp

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.GridView
import android.widget.RadioButton
import android.widget.TextView
import app.db.RouteDatabase
import app.db.TrackDatabase
import app.db.WayPointRepository
import com.android.billingclient.api.Purchase
import com.miberen.mapapp.wizard.ImportGeoDataActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ImportScratchTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(sec: Int = 20, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + sec * 1000L
        while (System.currentTimeMillis() < end) {
            try { idle() } catch (e: Throwable) { println("LOOPER EXC: $e"); errors.add(e) }
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }

    private val errors = ArrayList<Throwable>()

    private fun unlock() {
        val sku = KeyDecoder.xorDecrypt("AxAUMRRdFw==", "null")!!
        DefaultTileSource.getOrCreate(app).onPurchasesUpdated(setOf(Purchase("{\"productId\":\"$sku\",\"purchaseState\":0}", "")))
    }

    private fun open(file: File): ImportGeoDataActivity {
        val intent = Intent(Intent.ACTION_VIEW, Uri.fromFile(file))
        val act = Robolectric.buildActivity(ImportGeoDataActivity::class.java, intent).setup().get()
        val status = act.findViewById<TextView>(R.id.tv_status)
        waitFor { act.supportFragmentManager.findFragmentByTag("frg_pgr") == null && status.text.isNotEmpty() && !status.text.startsWith("Loading") }
        return act
    }

    private fun dump(tag: String, act: ImportGeoDataActivity) {
        val grid = act.findViewById<GridView>(R.id.gv)
        val items = (0 until (grid.adapter?.count ?: 0)).map { (grid.adapter.getItem(it) as ImportGeoDataActivity.FeatureItem).name }
        println("[$tag] status='${act.findViewById<TextView>(R.id.tv_status).text}' name='${act.findViewById<TextView>(R.id.et_name).text}'" +
            " import=${act.findViewById<Button>(R.id.b_import).isEnabled} wp=${act.findViewById<RadioButton>(R.id.rb_wp).let { "${it.isChecked}/${it.isEnabled}" }}" +
            " trk=${act.findViewById<RadioButton>(R.id.rb_track).let { "${it.isChecked}/${it.isEnabled}" }} rte=${act.findViewById<RadioButton>(R.id.rb_route).let { "${it.isChecked}/${it.isEnabled}" }} items=$items")
        val dlg = act.supportFragmentManager.findFragmentByTag("dialog")
        if (dlg != null) println("[$tag] dialog args=${dlg.arguments?.keySet()?.associateWith { dlg.arguments?.get(it) }}")
    }

    private fun importAndWait(tag: String, act: ImportGeoDataActivity, count: () -> Long) {
        val before = count()
        act.findViewById<Button>(R.id.b_import).performClick()
        waitFor { act.isFinishing || act.supportFragmentManager.findFragmentByTag("dialog") != null || errors.isNotEmpty() }
        println("[$tag] finishing=${act.isFinishing} count $before -> ${count()} errors=$errors next=${shadowOf(act).nextStartedActivity}")
        dump(tag, act)
        errors.clear()
    }

    private fun file(name: String, text: String) = File(app.filesDir, name).apply { writeText(text) }

    private val gpxWpts = """<?xml version="1.0"?><gpx version="1.1" creator="t" xmlns="http://www.topografix.com/GPX/1/1">
<wpt lat="19.43" lon="-99.13"><ele>2240</ele><name>Zocalo</name></wpt><wpt lat="20.67" lon="-103.35"><name>Guadalajara</name></wpt></gpx>"""
    private val gpxTrk = """<?xml version="1.0"?><gpx version="1.1" creator="t" xmlns="http://www.topografix.com/GPX/1/1">
<trk><name>Morning walk</name><trkseg><trkpt lat="19.43" lon="-99.13"><ele>2240</ele><time>2024-01-01T10:00:00Z</time></trkpt>
<trkpt lat="19.44" lon="-99.14"><ele>2241</ele><time>2024-01-01T10:05:00Z</time></trkpt><trkpt lat="19.45" lon="-99.15"><time>2024-01-01T10:10:00Z</time></trkpt></trkseg></trk></gpx>"""
    private val kml = """<?xml version="1.0" encoding="UTF-8"?><kml xmlns="http://www.opengis.net/kml/2.2"><Document><name>Doc</name>
<Placemark><name>P1</name><Point><coordinates>-99.13,19.43,2240</coordinates></Point></Placemark>
<Placemark><name>P2</name><Point><coordinates>-103.35,20.67,0</coordinates></Point></Placemark></Document></kml>"""
    private val kmlTrack = """<?xml version="1.0" encoding="UTF-8"?><kml xmlns="http://www.opengis.net/kml/2.2"><Document><name>Doc</name>
<Placemark><name>Line</name><LineString><coordinates>-99.13,19.43,0 -99.14,19.44,0 -99.15,19.45,0</coordinates></LineString></Placemark></Document></kml>"""
    private val tcx = """<?xml version="1.0" encoding="UTF-8"?><TrainingCenterDatabase xmlns="http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2">
<Activities><Activity Sport="Running"><Id>2024-01-01T10:00:00Z</Id><Lap StartTime="2024-01-01T10:00:00Z"><Track>
<Trackpoint><Time>2024-01-01T10:00:00Z</Time><Position><LatitudeDegrees>19.43</LatitudeDegrees><LongitudeDegrees>-99.13</LongitudeDegrees></Position><AltitudeMeters>2240</AltitudeMeters></Trackpoint>
<Trackpoint><Time>2024-01-01T10:01:00Z</Time><Position><LatitudeDegrees>19.44</LatitudeDegrees><LongitudeDegrees>-99.14</LongitudeDegrees></Position><AltitudeMeters>2241</AltitudeMeters></Trackpoint>
</Track></Lap></Activity></Activities></TrainingCenterDatabase>"""

    @Test
    fun noPro() {
        val act = open(file("w.gpx", gpxWpts)); dump("nopro", act)
        println("[nopro] frags=" + act.supportFragmentManager.fragments.map { it.javaClass.name + ":" + it.tag + ":" + it.arguments })
    }

    @Test
    fun run() {
        unlock()
        println("premium=" + AppHelper.isPremium(app))
        val wps = { WayPointRepository.getOrCreate(app).countWayPoints() }
        val trks = { TrackDatabase.getOrCreate(app).countTracks() }
        val rtes = { RouteDatabase.getOrCreate(app).countRoutes() }

        // intent resolution through the manifest filters
        for (u in listOf(Uri.fromFile(File(app.filesDir, "a.gpx")), Uri.parse("content://x.provider/files/a.kml"))) {
            val ri = app.packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, u), 0)
            println("resolve VIEW $u -> ${ri.map { it.activityInfo.name }}")
        }
        for (t in listOf("application/gpx+xml", "text/csv")) {
            val ri = app.packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://x.provider/files/1"), t), 0)
            println("resolve VIEW type $t -> ${ri.map { it.activityInfo.name }}")
        }

        var act = open(file("w.gpx", gpxWpts)); dump("gpx-wpt", act); importAndWait("gpx-wpt", act, wps)
        act = open(file("t.gpx", gpxTrk)); dump("gpx-trk", act); importAndWait("gpx-trk", act, trks)
        act = open(file("r.gpx", gpxTrk)); act.findViewById<RadioButton>(R.id.rb_route).isChecked = true; dump("gpx-rte", act); importAndWait("gpx-rte", act, rtes)
        act = open(file("p.kml", kml)); dump("kml", act); importAndWait("kml", act, wps)
        act = open(file("l.kml", kmlTrack)); dump("kml-trk", act); importAndWait("kml-trk", act, trks)
        val kmz = File(app.filesDir, "p.kmz")
        ZipOutputStream(kmz.outputStream()).use { it.putNextEntry(ZipEntry("doc.kml")); it.write(kml.toByteArray()); it.closeEntry() }
        act = open(kmz); dump("kmz", act); importAndWait("kmz", act, wps)
        act = open(file("a.tcx", tcx)); dump("tcx", act); importAndWait("tcx", act, trks)
        act = open(file("w.csv", "Zocalo;centre;19.43;-99.13;2240;2024-01-01T10:00:00Z;0\nGdl;;20.67;-103.35;0;2024-01-01T10:00:00Z;0\n")); dump("csv", act); importAndWait("csv", act, wps)
        val mw = File(app.filesDir, "w.mwpz")
        ZipOutputStream(mw.outputStream()).use { it.putNextEntry(ZipEntry("wp.atlwp")); it.write("""[{"name":"A","lat":19.43,"lon":-99.13,"timestamp":1700000000000,"alt":2240},{"name":"B","lat":20.0,"lon":-100.0,"timestamp":1700000000000}]""".toByteArray()); it.closeEntry() }
        act = open(mw); dump("mwpz", act); importAndWait("mwpz", act, wps)
        act = open(file("bad.gpx", "<gpx><wpt lat=\"1\" lon=\"2\"><name>x</name></wp")); dump("bad-gpx", act)
        act = open(file("bad.txt", "hello")); dump("bad-ext", act)
    }
}
