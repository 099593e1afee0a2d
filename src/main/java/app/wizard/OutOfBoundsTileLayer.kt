package app.wizard

import android.content.Context
import com.miberen.mapapp.CustomWMSTiledMapLayer
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.model.BBox84
import java.io.File

/**
 * A custom WMS tiled map layer whose cached tiles count as expired
 * when they are older than a cutoff time.
 */
class OutOfBoundsTileLayer : CustomWMSTiledMapLayer() {

    /**
     * Defaults to construction time, so every tile cached before this layer existed counts as
     * expired.
     */
    private var cutoffMillis: Long = System.currentTimeMillis()

    init {
        setOobTileAsset("tile_oob_miberen_sl_white.png")
        retryPolicy = TiledMapLayer.RetryPolicy.NoRetry
        retrieveMode = TiledMapLayer.RetrieveMode.TileRetrieve
    }

    /**
     * Sets the cutoff time (in millis since epoch); cached tiles
     * last modified before it are treated as expired.
     *
     * @param ms Time in millis
     */
    fun setCutoffMillis(ms: Long) {
        cutoffMillis = ms
    }

    fun setBoundingBox(bbox: BBox84) {
        applyBounds(bbox)
    }

    override fun isUpToDate(ctx: Context, f: File): Boolean {
        // A file modified exactly at the cutoff is still fresh. A missing file reports 0, so it is
        // expired for any positive cutoff.
        return f.lastModified() >= cutoffMillis
    }

    /** The overlay switch of the wizard's last page: the layer is stored as an overlay. */
    override var isTransparent: Boolean
        get() = isTiledOverlay
        set(value) { isTiledOverlay = value }
}
