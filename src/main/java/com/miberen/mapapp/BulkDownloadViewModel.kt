/*
 * Turns an incoming intent into a bulk map download. The intent carries either a new CachedMapInfo
 * to enqueue or the id of an existing download to restart. Enqueuing inserts a record through
 * BulkDownloadManager, named after the route, the track or the place around the box centre, and
 * the record is then read back by id. All database and network work runs on Dispatchers.IO, and
 * results go to the caller's callback on the main thread. Both enqueueDownload and fetchMapInfo
 * overwrite tiledMapLayer, which getTiledMapLayer exposes.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import com.miberen.mapapp.manager.BulkDownloadManager
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import app.db.RouteDatabase
import app.db.TrackDatabase
import app.geo.NominatimReverseGeocoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.util.AppLog
import app.util.NetUtils

class BulkDownloadViewModel : ViewModel() {
    private var cachedMapInfo: BulkDownloadManager.CachedMapInfo? = null
    private var tiledMapLayer: TiledMapLayer? = null
    private val geocoder = NetUtils()

    /**
     * If no download exists for the id, this returns null and leaves tiledMapLayer untouched.
     * Otherwise the layer is replaced by the one the manager resolves for that download.
     */
    private fun fetchMapInfo(context: Context, id: Long): BulkDownloadManager.CachedMapInfo? {
        val dlMgr = BulkDownloadManager.getInstance(context)
        val info = dlMgr.getDownload(id)
        info?.also { ci ->
            tiledMapLayer = dlMgr.getLayerFor(context, ci)
        }
        return info
    }

    /**
     * Fetches the reverse-geocoding response and joins its county, state, country and continent
     * fields. Any exception is logged and turned into null. This covers a failed fetch, malformed
     * JSON or a response with no "address" object, and the caller then falls back to coordinates.
     */
    private fun lookupAddressName(context: Context, loc: AGeoPoint): String? = try {
        val url = NominatimReverseGeocoder(context).buildReverseUrl(loc.latitude, loc.longitude)
        val resultStr = geocoder.fetchText(url).getResult()

        resultStr?.let {
            val addrJson = JSONObject(it).getJSONObject("address")

            NominatimReverseGeocoder.joinAddressParts(addrJson, "county", "state", "country", "continent")
        }
    } catch (e: Exception) {
        AppLog.logError(e)
        null
    }

    /**
     * The box is labelled by its centre point. When no place name comes back, the label is the
     * formatted latitude and longitude joined by ", ".
     */
    private fun describeBoxLocation(context: Context, bb: BBox84): String {
        val loc = bb.getCenter()
        val name = lookupAddressName(context, loc)
        return name ?: CoordinateFormatFactory.getFormatter(context).formatCoordinates(loc.latitude, loc.longitude, ", ")
    }

    /**
     * Returns the id from insertDownload, or -1 in several cases: the layer or bbox is missing,
     * the type matches none of the branches, or the route or track id is not found. A null type is
     * treated as "bbox".
     */
    private fun enqueueDownload(context: Context, info: BulkDownloadManager.CachedMapInfo): Long {
        val dlMgr = BulkDownloadManager.getInstance(context)
        val mDlType = info.type ?: "bbox"
        var mid = -1L

        // The layer is stored before the bbox check, so getTiledMapLayer reflects it even when
        // this returns -1.
        val layer = dlMgr.getLayerFor(context, info) ?: return mid
        this.tiledMapLayer = layer

        val bb = info.bbox ?: return mid

        when (mDlType) {
            "bbox" -> {
                // This path does blocking network work through describeBoxLocation, so it must not
                // run on the main thread.
                mid = dlMgr.insertDownload(
                    context,
                    "bbox",
                    describeBoxLocation(context, bb),
                    null,
                    layer,
                    bb,
                    info.fromZoom,
                    info.toZoom,
                    info.baseScale
                )
            }

            "route" -> {
                val routeDb = RouteDatabase.getOrCreate(context)
                // Route and track downloads also pass itemId, and the stored name is taken from
                // that item.
                routeDb.getRoute(info.itemId)?.also { route ->
                    mid = dlMgr.insertDownload(
                        context,
                        "route",
                        route.getName(),
                        null,
                        layer,
                        bb,
                        info.fromZoom,
                        info.toZoom,
                        info.baseScale,
                        info.itemId
                    )
                }
            }

            "track" -> {
                val trackDb = TrackDatabase.getInstance(context)
                trackDb.getTrackInfo(info.itemId)?.also { track ->
                    mid = dlMgr.insertDownload(
                        context,
                        "track",
                        track.getName(),
                        null,
                        layer,
                        bb,
                        info.fromZoom,
                        info.toZoom,
                        info.baseScale,
                        info.itemId
                    )
                }
            }
        }

        return mid
    }

    fun getTiledMapLayer(): TiledMapLayer? = tiledMapLayer

    fun startFromIntent(
        act: Activity,
        intent: Intent,
        cb: (previewDlInfo: BulkDownloadManager.CachedMapInfo?, newDlInfo: BulkDownloadManager.CachedMapInfo?) -> Unit
    ) {

        // The start extra is read here and removed below. Handling the same intent again then
        // finds no start info and does not enqueue a second time.
        cachedMapInfo = intent.getParcelableExtra<BulkDownloadManager.CachedMapInfo>("toStart_blDlInfo")
        val info = cachedMapInfo

        val reDlInfoId = intent.getLongExtra("toRestart_blDlInfoId", -1L)
        val context = act.applicationContext

        // Start info takes precedence over a restart id. With neither present, the callback runs
        // at once with two nulls.
        if (info != null) {
            intent.removeExtra("toStart_blDlInfo")
            CoroutineScope(Dispatchers.Main).launch {
                val di = withContext(Dispatchers.IO) {
                    val id = enqueueDownload(context, info)
                    fetchMapInfo(context, id)
                }
                cb(di, null)
            }
        } else if (reDlInfoId != -1L) {
            CoroutineScope(Dispatchers.Main).launch {
                val di = withContext(Dispatchers.IO) {
                    fetchMapInfo(context, reDlInfoId)
                }
                cb(null, di)
            }
        } else {
            cb(null, null)
        }
    }
}
