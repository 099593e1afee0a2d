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

    private var cutoffMillis: Long = System.currentTimeMillis()

    init {
        setPlaceholderImage("tile_oob_miberen_sl_white.png")
        setRetryPolicy(TiledMapLayer.RetryPolicy.NoRetry)
        setRetrieveMode(TiledMapLayer.RetrieveMode.TileRetrieve)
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

    override fun isTileExpired(ctx: Context, f: File): Boolean {
        return f.lastModified() < cutoffMillis
    }
}
