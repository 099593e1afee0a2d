/*
 * Extension helpers on TiledMapView. prefetchAt splits a GeoPoint into latitude and longitude for
 * init. getTileWithReuse hands zoomAt a DoublePoint with y first and x second, plus a reusable
 * output point.
 */
package com.miberen.mapapp

import android.content.Context
import app.route.DoublePoint
import app.route.FloatPoint
import app.route.GeoPoint
import java.io.File

fun TiledMapView.prefetchAt(ctx: Context, cacheRoot: File, layer: TiledMapLayer?,
                            callback: TileMapViewCallback, startPoint: GeoPoint, zoom: Int) {
    init(ctx, cacheRoot, layer, callback, startPoint.getLatitude(), startPoint.getLongitude(), zoom)
}

fun TiledMapView.getTileWithReuse(
    pd: DoublePoint, reuse: FloatPoint, allowReuse: Boolean
): FloatPoint = zoomAt(pd.y, pd.x, reuse, allowReuse)
