package com.miberen.mapapp

import app.overlay.TrackInfo
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import app.util.ReplaySequence
import com.miberen.mapapp.TileMath.TileCoord

/**
 * Draw tiles for a particular map layer.
 */
class TileOverlayRenderer(private val mapTileProvider: MapTileProvider,
                          initialZoom: Int,
                          private val zoomTracking: Boolean,
                          transparentTiles: Boolean = false) {
	private var originX = 0L
	private var originY = 0L
	private var tiledMapLayer: TiledMapLayer? = null
	private var tiledOverlayLayer: TiledMapLayer? = null
	private var suspended = false

	/** Count the unused [MapTile] instances to re-use in this view port */
	private var reusableCount = 0
	private var zoomingIn = false
	private var zoomingOut = false
	private var zoomDelta: Int = 0
	private var lastZoom: Int = 0
	private var singleZoomStep: Boolean = false
	private var tileSize = 256

	private val transparentTiles: Boolean
	private val tiles = ArrayList<MapTile>()

	private val drawQueue = ArrayList<MapTile>()

	private val pendingRequests = ArrayList<TileTransform>()

	private val transformPool = ReplaySequence { TileTransform() }

	private val paint = Paint()

	/** used when zooming */
	private val tilesByTransform = HashMap<TileTransform, ArrayList<MapTile>>()
	private val transformsByTile = HashMap<MapTile, ArrayList<TileTransform>>()

	private val zoomOutTiles = HashMap<TileTransform, ArrayList<MapTile>>()
	private val distanceComparator = DistanceComparator()

	private val overlays by lazy { ArrayList<TrackInfo>() }

	init {
		this.transparentTiles = transparentTiles
	}

	private val tileMath = TileMath()
	private val tmpKey = TileCoord()
	private val tmpKeys = arrayOf(
		TileCoord(),
		TileCoord(),
		TileCoord(),
		TileCoord()
	)
	private val tmpPoint: IntArray = IntArray(2)
	private val tmpMatrix = Matrix()

	private val borderPaint = Paint().apply {
		isAntiAlias = true
		strokeWidth = 1f
		style = Paint.Style.STROKE
		color = Color.parseColor("#ff33cccc")
	}

	/**
	 * Returns a tile from the array. Either by re-using an existing tile
	 * marked as 'free' or by creating a new one.
	 */
	private fun obtainTile(data: TileTransform): MapTile {
		// Starts at tiles.size for each viewport and drops by one per reused tile. At zero a new
		// tile is allocated without searching.
		if (reusableCount > 0) {
			val t = findFreeTile()
			if (t != null) {
				t.setTileKey(data.tx, data.ty, data.z)
				t.matrix.set(data.matrix)
				reusableCount--
				return t
			}
		}

		// A new tile needs setTiledMapLayer to have been called first, because the layer is read
		// with !!.
		val ret = MapTile(this, paint, mapTileProvider, tiledMapLayer!!, tiledOverlayLayer, transparentTiles, overlays)
		ret.setTileKey(data.tx, data.ty, data.z)
		ret.matrix.set(data.matrix)
		tiles.add(ret)
		return ret
	}

	private fun drawTiles(context: Context, canvas: Canvas, paint: Paint) {
		synchronized(drawQueue) {
			distanceComparator.setCenterX(originX)
			distanceComparator.setCenterY(originY)
			// Sorts by squared distance to the viewport origin so the tiles nearest the center
			// draw first.
			drawQueue.sortWith(distanceComparator)
			for (tile in drawQueue) {
				tile.draw(context, canvas, paint)
			}
		}
	}

	/**
	 * Returns the first tile that is not busy, or null.
	 */
	private fun findFreeTile(): MapTile? {
		for (t in tiles) {
			if (!t.isBusy) {
				return t
			}
		}
		return null
	}

	/**
	 * [MapTile]s can't always only be identified by their [TileCoord],
	 * but also by the zoom level.
	 */
	private fun findTile(tileX: Long, tileY: Long, zoom: Int): MapTile? {
		return findTileIn(tiles, tileX, tileY, zoom)
	}

	/**
	 * [MapTile]s can't always only be identified by their [TileCoord],
	 * but also by the zoom level.
	 */
	private fun findTileIn(list: ArrayList<MapTile>, tileX: Long, tileY: Long, zoom: Int): MapTile? {
		for (t in list) {
			if (t.tileX == tileX && t.tileY == tileY && t.tileKey.zoom == zoom) {
				return t
			}
		}
		return null
	}

	private fun tryTransformTile(matrix: Matrix, tileX: Long, tileY: Long, zoom: Int): Boolean {
		// When zooming in, a ready parent one level up stands in. upscaleCachedTiles later scales
		// its bitmap up by 2.
		tileMath.fillParent(tileX, tileY, zoom, tmpKey)
		val previous = findTile(tmpKey.tx, tmpKey.ty, tmpKey.zoom)
		if (previous != null && previous.isReady) {
			val t = transformPool.next()
			t.set2(tileX, tileY, zoom, matrix)
			recordTransform(t, previous)
			previous.setActive(true)
			return true
		}
		return false
	}

	private fun tryTransformChildTiles(matrix: Matrix, tileX: Long, tileY: Long, zoom: Int): Boolean {
		// When zooming out, up to four ready children from the previous level are shrunk into this
		// one tile.
		tileMath.createChildren(tileX, tileY, zoom, tmpKeys)

		var t: TileTransform? = null
		var ret = false
		var i = 0
		while (i < 4) {
			val child = tmpKeys[i]
			val childTile = findTile(child.tx, child.ty, child.zoom)
			if (childTile != null && childTile.isReady) {
				// One transform is shared by every child found, so all of them group under a
				// single key in zoomOutTiles.
				if (t == null) {
					t = transformPool.next()
					t?.set2(tileX, tileY, zoom, matrix)
				}
				// The index 0..3 selects the quadrant in downscaleCachedTiles: x = i % 2 *
				// tileSize, y = i / 2 * tileSize.
				childTile.setChildIndex(i)
				recordPendingTile(t!!, childTile)
				ret = true
				childTile.setActive(true)
			}
			i++
		}
		return ret
	}

	/**
	 * Uses cached tiles from the previous zoom level and instead of redrawing them
	 * just scale up the respective cached child bitmap.
	 */
	private fun upscaleCachedTiles() {
		for ((key, list) in tilesByTransform) {
			val cached = list[0]
			val cachedBitmap = cached.bitmap
			if (cachedBitmap != null) {
				val entry = obtainTile(key)
				tileMath.fillChildIndex(key.tx, key.ty, tmpPoint)
				// For example, with tileSize 256 and point (1,0) the pivot is (256,0), so parent x
				// 128..256 maps onto 0..256.
				tmpMatrix.setScale(2f, 2f, (tmpPoint[0] * tileSize).toFloat(), (tmpPoint[1] * tileSize).toFloat())
				entry.canvas.drawBitmap(cachedBitmap, tmpMatrix, null)
				entry.setFilled(true)
				entry.matrix.set(key.matrix)
				entry.setActive(true)
				drawQueue.add(entry)
				removeTransform(cached, key)
				// The cached parent stays active only while other transforms still use it.
				cached.setActive(hasPendingTransforms(cached))
			}
		}
	}

	/**
	 * Uses an existing tile from the next level higher and instead of redrawing the
	 * area with a lower resolution map tile just scale down the respective parent
	 * bitmap.
	 */
	private fun downscaleCachedTiles() {
		for ((key, list) in zoomOutTiles) {
			tileMath.createChildren(key.tx, key.ty, key.z, tmpKeys)
			var xferBitmap: MapTile? = null
			for (cached in list) {
				val childIdx = cached.childIndex
				if (xferBitmap == null) {
					xferBitmap = obtainTile(key)
				}

				val cachedBitmap = cached.bitmap
				if (cachedBitmap != null) {
					// For example, childIdx 3 with tileSize 256 gives a pivot of (256,256).
					// Scaling by 0.5 puts the child at 128..256 on both axes.
					val xDstOffset = childIdx % 2 * tileSize
					val yDstOffset = childIdx / 2 * tileSize

					tmpMatrix.setScale(.5f, .5f, xDstOffset.toFloat(), yDstOffset.toFloat())
					xferBitmap.canvas.drawBitmap(cachedBitmap, tmpMatrix, null)
					xferBitmap.setFilled(true)
					xferBitmap.matrix.set(key.matrix)
					xferBitmap.setActive(true)
					drawQueue.add(xferBitmap)
					cached.setActive(false)
				}
			}
		}
	}

	/**
	 * Checks, if the passed tile has one or more pending transforms.
	 */
	private fun hasPendingTransforms(tile: MapTile): Boolean {
		return if (transformsByTile.containsKey(tile)) {
			// Parsed as (size ?: 0) > 0.
			transformsByTile[tile]?.size ?: 0 > 0
		} else false
	}

	/**
	 * Tiles will only be drawn when zooming, when (re-sized) pixel values are availble
	 * from the cache, so we have to keep a backlog of transform requests that will
	 * be processed later.
	 */
	private fun recordTransform(data: TileTransform, tile: MapTile) {
		if (tilesByTransform.containsKey(data)) {
			tilesByTransform[data]!!.add(tile)
		} else {
			tilesByTransform[data] = arrayListOf(tile)
		}
		if (transformsByTile.containsKey(tile)) {
			transformsByTile[tile]?.add(data)
		} else {
			transformsByTile[tile] = arrayListOf(data)
		}
	}

	/**
	 * Tiles will only be drawn when zooming, when (re-sized) pixel values are availble
	 * from the cache, so we have to keep a backlog of transform requests that will
	 * be processed later.
	 */
	private fun recordPendingTile(data: TileTransform, tile: MapTile) {
		if (zoomOutTiles.containsKey(data)) {
			zoomOutTiles[data]?.add(tile)
		} else {
			zoomOutTiles[data] = arrayListOf(tile)
		}
	}

	private fun removeTransform(tile: MapTile, transform: TileTransform) {
		if (transformsByTile.containsKey(tile) &&
			transformsByTile[tile]?.size ?: 0 > 0) {
			transformsByTile[tile]?.remove(transform)
		}
	}

	private fun recycleTiles() {
		synchronized(tiles) {
			for (t in tiles) {
				t.release()
			}
			tiles.clear()
		}
	}

	fun recycle() {
		recycleTiles()
	}

	fun addOverlay(renderableMapViewOverlay: TrackInfo) {
		overlays.add(renderableMapViewOverlay)
		synchronized(tiles) {
			for (tile in tiles) {
				tile.addOverlay(renderableMapViewOverlay)
			}
		}
	}

	fun setViewport(tileX: Long, tileY: Long, zoom: Int, suspended: Boolean) {
		originX = tileX
		originY = tileY

		if (zoomTracking && !suspended) {
			// Compared against the zoom of the last draw(). The zoom caches reset only when the
			// zoom actually changes.
			if (lastZoom != zoom) {
				zoomDelta = zoom - lastZoom
				zoomingIn = zoomDelta > 0
				zoomingOut = zoomDelta < 0
				singleZoomStep = Math.abs(zoomDelta) == 1
				tilesByTransform.clear()
				transformsByTile.clear()
				zoomOutTiles.clear()
			}
		}
		this.suspended = suspended

		// Cleared before the suspended check, so a suspended viewport starts with an empty queue.
		drawQueue.clear()

		if (suspended) {
			return
		}

		// Every tile becomes inactive and reusable here. requestTile reactivates those still in
		// view.
		for (t in tiles) {
			t.setActive(false)
		}

		reusableCount = tiles.size
		pendingRequests.clear()
		// Transforms handed out for the previous viewport get reused from here on. pendingRequests
		// is cleared first so it holds none of them.
		transformPool.rewind()

		mapTileProvider.enqueueRequest(tileX, tileY, zoom)
	}

	/**
	 * Clean up.
	 */
	@Synchronized
	fun dispose() {
		recycleTiles()
	}

	fun requestTile(m: Matrix, tileX: Long, tileY: Long, zoom: Int) {
		var handled = false
		val tile = findTile(tileX, tileY, zoom)
		if (tile != null) {
			tile.matrix.set(m)
			tile.setActive(true)
			drawQueue.add(tile)
			// A tile matched here is no longer counted as reusable.
			reusableCount--
			handled = true
		} else if (zoomTracking && singleZoomStep) {
			handled = if (zoomingIn) {
				tryTransformTile(m, tileX, tileY, zoom)
			} else {
				tryTransformChildTiles(m, tileX, tileY, zoom)
			}
		}

		// Unhandled requests wait until draw() obtains tiles for them.
		if (!handled && !suspended) {
			val t = transformPool.next()
			t.set2(tileX, tileY, zoom, m)
			pendingRequests.add(t)
		}
	}

	fun draw(ctx: Context, c: Canvas, p: Paint, zoom: Int) {
		// The zoom caches are consumed by the first draw after a zoom change and then cleared.
		if(singleZoomStep) {
			if (zoomingIn) {
				upscaleCachedTiles()
				tilesByTransform.clear()
				transformsByTile.clear()
			} else if (zoomingOut) {
				downscaleCachedTiles()
				zoomOutTiles.clear()
			}
			singleZoomStep = false
			zoomingOut = false
			zoomingIn = false
		}

		if (!suspended) {
			for (req in pendingRequests) {
				val tile = obtainTile(req)
				drawQueue.add(tile)
				tile.setActive(true)
			}

			drawTiles(ctx, c, p)
		} else {
			for (tile in drawQueue) {
				tile.draw(ctx, c, p)
			}
		}
		mapTileProvider.flush()
		// Updated only here, so the next setViewport detects zoom changes relative to what was
		// drawn.
		this.lastZoom = zoom
	}

	fun destroy() {
		recycleTiles()
	}

	fun removeOverlay(renderableMapViewOverlay: TrackInfo) {
		if (overlays.isNotEmpty()) {
			overlays.remove(renderableMapViewOverlay)
			synchronized(tiles) {
				for (tile in tiles) {
					tile.removeOverlay(renderableMapViewOverlay)
				}
			}
		}
	}

	@Synchronized
	fun setTiledMapLayer(tcInfo: TiledMapLayer) {
		this.tiledMapLayer = tcInfo
		// Tiles built for the old layer and size are released.
		this.tileSize = tcInfo.tileSizeOverride
		recycleTiles()
	}

	fun setTiledOverlayLayer(tcInfo: TiledMapLayer?) {
		this.tiledOverlayLayer = tcInfo
		recycleTiles()
	}

	/**
	 * No equals or hashCode override, so map keys match by instance. Pooled instances are reused
	 * after rewind().
	 */
	private class TileTransform {
		var tx = 0L
			private set
		var ty = 0L
			private set
		var z = 0
			private set
		val matrix = Matrix()

		fun set2(tx: Long, ty: Long, z: Int, m: Matrix) {
			this.tx = tx
			this.ty = ty
			this.z = z
			matrix.set(m)
		}

		override fun toString(): String {
			return "tx: $tx ty: $ty z: $z"
		}
	}

	/**
	 * Sort by distance to the center of the viewport relative to
	 * the rest of the tiles to make the tiles closest to the center
	 * drawn first.
	 */
	private class DistanceComparator : Comparator<MapTile> {
		private var centerX = 0L
		private var centerY = 0L

		override fun compare(o1: MapTile, o2: MapTile): Int {
			return compareDistance(o1, o2)
		}

		fun compareDistance(lhs: MapTile, rhs: MapTile): Int {
			// The same tile key compares equal regardless of distance.
			if (lhs.tileX == rhs.tileX && lhs.tileY == rhs.tileY && lhs.tileKey.zoom == rhs.tileKey.zoom) {
				return 0
			}
			val lhsA = Math.abs(lhs.tileX - centerX)
			val lhsB = Math.abs(lhs.tileY - centerY)

			val rhsA = Math.abs(rhs.tileX - centerX)
			val rhsB = Math.abs(rhs.tileY - centerY)

			// Squared distance in tile units. For example, tile (3,4) with center (0,0) gives 25.
			val lhsVal = lhsA * lhsA + lhsB * lhsB
			val rhsVal = rhsA * rhsA + rhsB * rhsB

			if (lhsVal == rhsVal) {
				return 0
			}
			// The sort relies on the sign only. The magnitude carries no meaning.
			val diff = Math.max(lhsVal, rhsVal).toInt()
			return if (lhsVal > rhsVal) {
				diff
			} else -diff

		}


		fun setCenterX(x: Long) {
			centerX = x
		}

		fun setCenterY(y: Long) {
			centerY = y
		}
	}
}
