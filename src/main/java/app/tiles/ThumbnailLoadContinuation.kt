package app.tiles

import android.content.Context
import android.graphics.Bitmap
import app.db.TrackDatabase
import kotlinx.coroutines.CoroutineScope

/**
 * A suspend function value that hands loadOrFetch the "thumb_track_" prefix, the track and the
 * size, plus a lambda that renders the bitmap.
 */
internal class ThumbnailLoadContinuation(
    private val thumbnailCache: ThumbnailCache,
    private val context: Context,
    private val track: String,
    private val size: Int,
    private val id: Long,
    private val shape: TileMapRenderer.TileShape,
    private val style: TileMapRenderer.StyleBase
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? {
        val prefix = "thumb_track_"
        return thumbnailCache.loadOrFetch(context, prefix, track, size) {
            loadThumbBitmap(context, id, size, shape, style)
        }
    }

    companion object {
        /**
         * Load a thumbnail bitmap for a track.
         *
         * @param ctx context to get needed resources from.
         * @param trackId id of the track.
         * @param size square side in pixels of the thumbnail.
         * @param backgroundShape background shape for thumbnail bitmap.
         * @param style track style.
         * @return the thumbnail bitmap or 'null' if no segments could be loaded.
         */
        private fun loadThumbBitmap(
            ctx: Context,
            trackId: Long,
            size: Int,
            backgroundShape: TileMapRenderer.TileShape,
            style: TileMapRenderer.StyleBase
        ): Bitmap? {

            // load the track segments
            val trackDB = TrackDatabase.getOrCreate(ctx)
            // If the track has no geo points, null is returned and no renderer is created.
            val segments = trackDB.getTrackGeoPoints(trackId) ?: return null

            // create the bitmap from the track
            val mr = TileMapRenderer(ctx, size, size, backgroundShape)
            // The renderer is square (size x size) and drawn on the given background shape.
            return mr.renderTrack(segments, style)
        }
    }
}
