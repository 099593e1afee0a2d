/*
 * Draws collections of geographic features (polygons, multipolygons, paths, other objects and
 * nodes) on the map, highlights one selected object and paints a color-keyed legend. The
 * collections sit in a shared list; writes lock it, and onDraw copies a snapshot under the same
 * lock before iterating. The show setters toggle flags that decide which kinds onDraw renders.
 * selectById stores an object found by id, which drawSelected then paints on top, and
 * getFeatureInfoAt turns a screen hit on a visible, enabled object into a parcelable
 * GDDrawnFeatureInfo.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import com.miberen.mapapp.KeyLocalizer
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.model.BBox84
import app.geo.features.FeatureCollection
import app.geo.features.GdObjectType
import app.geo.features.GdObjectUtils
import app.geo.features.MultiPolygonOverlay
import app.geo.features.Overlay
import app.geo.features.PointOverlay
import app.geo.features.PolygonObject
import app.geo.features.PolylineOverlay
import com.miberen.mapapp.R
import app.resources.ResourceIdsH

/**
 * A GD feature overlay / layer...
 **/
class GDFeaturesOverlay(ctx: Context) : MapLayer() {

    /**
     * Fill paint whose color is reset for each legend entry in drawLabels.
     */
    private val boxPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
    }

    private val backgroundPaint = Paint().apply {
        isAntiAlias = true
        color = Color.parseColor("#66ffffff")
        style = Paint.Style.FILL
    }

    private val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = Color.parseColor("#cc333333")
        strokeWidth = ctx.resources.getDimension(R.dimen.legend_stroke_width)
    }

    private val textPaint = Paint().apply {
        isAntiAlias = true
        color = Color.parseColor("#ff111111")
        textSize = ctx.resources.getDimension(R.dimen.legend_text_size)
        textAlign = Paint.Align.LEFT
    }

    private val padding = ctx.resources.getDimension(R.dimen.legend_padding)
    /**
     * Reuses the legend text size dimension, so each color square is as tall as the legend font
     * size.
     */
    private val markerSize = ctx.resources.getDimension(R.dimen.legend_text_size)


    /**
     * Reused scratch objects: bounds receives the visible box on every draw, path is handed to
     * shape draws, and textRect receives measured text extents.
     */
    private val bounds = BBox84()
    private val path = Path()
    private val textRect = Rect()
    private val features: MutableList<FeatureCollection> = mutableListOf()
    /**
     * Drawn last by drawSelected; a polygon equal to it is skipped in the normal polygon pass so
     * it is not painted twice.
     */
    private var selected: Overlay? = null

    private var showLabels = true
    private var showBaseObjects = true
    private var showMarkers = true
    private var showLines = true
    private var showPolygons = true
    private var showMultiPolygons = true

    /**
     * Appends the number of loaded collections; for example, three collections give the title
     * followed by " (3)".
     */
    override fun getDescription2(ctx: Context): String {
        return ctx.getString(ResourceIdsH.overlay_title) + " (${features.size})"
    }

    private fun drawSelected(canvas: Canvas, mapView: TiledMapView, box: BBox84) {
        // Dispatches on the concrete overlay type because point draws take Unit while shape draws
        // take the shared path, and each branch passes true as the last argument; other types are
        // not drawn.
        val selObj = selected ?: return
        when (selObj) {
            is PointOverlay -> selObj.draw(canvas, mapView, box, Unit, true)
            is PolylineOverlay -> selObj.draw(canvas, mapView, box, path, true)
            is PolygonObject -> selObj.draw(canvas, mapView, box, path, true)
            is MultiPolygonOverlay -> selObj.draw(canvas, mapView, box, path, true)
        }
    }

    /**
     * Draws a legend box in the lower-left corner, listing each property key, localized, beside a
     * square filled with the color stored under that key. The height is one line per key at 1.5
     * times the text size plus padding, and the width is the widest key plus the marker and three
     * paddings. For example, 4 keys at text size 20 give lineSpace 30, so the first baseline sits
     * 120 plus padding above the bottom edge.
     */
    private fun drawLabels(c: Canvas, mapView: TiledMapView) {
        if (features.isEmpty()) return
        for (feat in features) {
            val flags = feat.properties ?: return
            if (flags.isEmpty()) return

            val w = (mapView as View).height.toFloat()
            val size = flags.size
            val lineSpace = textPaint.textSize * 1.5f
            var currYPos = w - padding - (size * lineSpace)
            val keys = flags.keys.toTypedArray()
            val textRect = RectF()
            var maxWidth = 0
            for (i in 0 until size) {
                val key = keys[i]
                // Measures into the shared textRect field, not the local RectF of the same name
                // declared above.
                textPaint.getTextBounds(key, 0, key.length, this.textRect)
                maxWidth = Math.max(maxWidth, this.textRect.width())
            }
            val textWidth = maxWidth + (padding * 3f) + markerSize

            textRect.set(0f, 0f, textWidth, (size * lineSpace) + (padding * 2f))
            // Shifts the box right by one padding and up so that it starts two paddings above the
            // first baseline.
            textRect.offset(padding, currYPos - (padding * 2f))

            c.drawRect(textRect, backgroundPaint)

            val markerRect = RectF()

            for (i in 0 until size) {
                val key = keys[i]
                val localizedKey = KeyLocalizer.getLocalizedString(key)
                markerRect.set(0f, -markerSize / 2f, markerSize, markerSize / 2f)
                markerRect.offset(padding * 2f, currYPos)
                // Raises the square by 30% of the text size so it lines up with the text body
                // rather than the baseline.
                markerRect.offset(0f, -(textPaint.textSize * 0.3f))

                // Property values must be Numbers holding ARGB colors; any other type throws
                // ClassCastException.
                boxPaint.color = (flags[key] as Number).toInt()
                c.drawRect(markerRect, boxPaint)
                c.drawRect(markerRect, strokePaint)

                c.drawText(localizedKey, (padding * 3f) + markerSize, currYPos, textPaint)
                currYPos += lineSpace

            }
        }
    }

    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: MapLayer.DrawTarget, matrix: Matrix?) {
        if (features.isEmpty()) return

        // The loop runs over a copy taken under the lock, so a concurrent add or clear cannot
        // change the list while it is being iterated.
        for (feat in synchronized(features) { features.toList() }) {
            if (feat.isEmpty) continue
            // Refreshes and normalizes the visible box for each collection before it is handed to
            // the draw calls.
            mapView.getVisibleBoundingBox(bounds)
            bounds.normalize()

            // Drawing order sets the stacking: polygons, multipolygons, paths, other objects,
            // nodes, then the selected object, then the legend, with later ones painted over
            // earlier ones.
            if (showPolygons) {
                for (po in feat.polygons) {
                    if (selected == po) continue
                    po.draw(c, mapView, bounds, path)
                }
            }

            if (showMultiPolygons) {
                for (mpo in feat.multiPolygons) {
                    mpo.draw(c, mapView, bounds, path)
                }
            }

            if (showLines) {
                for (po in feat.paths) {
                    po.draw(c, mapView, bounds, path)
                }
            }

            if (showMarkers) {
                for (oo in feat.otherObjects) {
                    // otherObjects may hold nulls, which are skipped.
                    oo?.draw(c, mapView, bounds, Unit)
                }
            }
            if (showBaseObjects) {
                for (po in feat.nodes) {
                    po.draw(c, mapView, bounds, Unit)
                }
            }

            // Runs once per non-empty collection, so the selected object and the legend are
            // painted again for each collection.
            drawSelected(c, mapView, bounds)

            if (showLabels) {
                drawLabels(c, mapView)
            }
        }
    }

    /**
     * Searches collections in list order and, within each, nodes, other objects, polygons,
     * multipolygons, then paths. The first id match wins, so a duplicate id resolves to the
     * earliest object in that order; null means no match.
     */
    private fun findObjectById(id: Long): Overlay? {
        if (features.isEmpty()) return null
        for (feat in features) {
            var temp: Overlay? = feat.nodes.firstOrNull { it.id == id }
            if (temp != null) return temp

            for (oo in feat.otherObjects) {
                oo ?: continue
                if (oo.id == id) return oo
            }

            temp = feat.polygons.firstOrNull { it.id == id }
            if (temp != null) return temp

            temp = feat.multiPolygons.firstOrNull { it.id == id }
            if (temp != null) return temp

            temp = feat.paths.firstOrNull { it.id == id }
            if (temp != null) return temp
        }
        return null
    }

    /**
     * The old selection is cleared before the lookup, so an unknown id leaves nothing selected;
     * with no features loaded, the method returns early and the old selection stays.
     */
    fun selectById(id: Long) {
        if (features.isEmpty()) return
        clearSelection()
        val po: Overlay = findObjectById(id) ?: return
        selected = po
    }

    fun setShowMarkers(show: Boolean) {
        this.showMarkers = show
    }

    fun setShowPoints(show: Boolean) {
        this.showMultiPolygons = show
    }

    fun setShowLines(show: Boolean) {
        this.showLines = show
    }

    fun setShowBaseObjects(show: Boolean) {
        this.showBaseObjects = show
    }

    fun setShowPolygons(show: Boolean) {
        this.showPolygons = show
    }

    /**
     * Skips a collection whose non-null mapContext id is already loaded; collections with a null
     * id are always added, even repeatedly.
     */
    fun addFeatures(feats: FeatureCollection) {
        val srcIds = features.map {
            it.mapContext?.id
        }.toList()
        val id = feats.mapContext?.id

        if (id != null) {
            if (srcIds.contains(id)) return
        }

        synchronized(features) {
            this.features.add(feats)
        }
    }

    /**
     * Replaces every collection with the given one in a single locked step; the current selection
     * is left unchanged.
     */
    fun setFeatures(feats: FeatureCollection) {
        synchronized(features) {
            this.features.clear()
            this.features.add(feats)
        }
    }

    fun clearSelection() {
        selected = null
    }

    fun clearFeatures() {
        synchronized(features) {
            this.features.clear()
        }
    }

    /**
     * Hit-tests collections in list order and, within each, nodes, polygons, multipolygons, then
     * paths, returning info for the first visible, enabled hit. Other objects are never tested.
     */
    fun getFeatureInfoAt(x: Float, y: Float): DrawnFeatureInfo? {
        if (features.isEmpty()) return null

        for (feat in features) {
            for (oo in feat.nodes) {
                if (oo.isVisible && oo.isEnabled && oo.hitTest(x, y)) {
                    val dfi = GDDrawnFeatureInfo(oo)
                    dfi.center = oo.center
                    return dfi
                }
            }

            for (oo in feat.polygons) {
                if (oo.isVisible && oo.isEnabled && oo.hitTest(x, y)) {
                    val dfi = GDDrawnFeatureInfo(oo)
                    dfi.center = oo.center
                    return dfi
                }
            }

            for (oo in feat.multiPolygons) {
                if (oo.isVisible && oo.isEnabled && oo.hitTest(x, y)) {
                    val dfi = GDDrawnFeatureInfo(oo)
                    dfi.center = oo.center
                    return dfi
                }
            }

            for (oo in feat.paths) {
                if (oo.isVisible && oo.isEnabled && oo.hitTest(x, y)) {
                    val dfi = GDDrawnFeatureInfo(oo)
                    dfi.center = oo.center
                    return dfi
                }
            }
        }
        return null
    }

    /**
     * Builds parcelable info from an overlay. Its tags become the attribute map, and its layer's
     * mapContext id becomes featureSetId, or -1 when the layer or context is null. Its description
     * serves as the title and its name as the subtitle.
     */
    class GDDrawnFeatureInfo(gdObject: Overlay) : DrawnFeatureInfo(gdObject.id, GdObjectUtils.getType(gdObject)) {
        private val name: String? = gdObject.getName()
        private val description: String? = gdObject.description

        init {
            gdObject.tags?.let {
                attributes = HashMap<String, Any>(it)
            }
            featureSetId = gdObject.layer?.mapContext?.id ?: -1
        }

        override fun getTitle(ctx: Context): String? {
            return description
        }

        override fun getSubtitle(ctx: Context): String {
            // Falls back to the localized label of the object type when the overlay has no name.
            return name ?: GdObjectType.lookup.getLabel(ctx, type)
        }
    }
}
