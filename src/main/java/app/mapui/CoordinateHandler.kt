package app.mapui

import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.TextView
import com.miberen.mapapp.LocationFormatter
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.layers.CrosshairLayer
import com.miberen.mapapp.model.AGeoPoint

/**
 * Periodically shows the current coordinate in a text view.
 * Runs on the main looper.
 */
internal class CoordinateHandler(
    private val mapView: TiledMapView?,
    private val addWaypointOverlay: CrosshairLayer,
    private var coordProvider: LocationFormatter?,
    private val textView: TextView?
) : Handler(Looper.getMainLooper()) {

    /**
     * The last shown position.
     */
    private val lastPoint = AGeoPoint()

    /**
     * The current map center.
     */
    private val currentPoint = AGeoPoint()

    /**
     * To avoid garbage being created, regularly,
     * this instance is reused to request the current position from the crosshair layer.
     */
    private val tmpPoint = Point()

    /**
     * Set the coord provider.
     */
    fun setCoordProvider(coordProv: LocationFormatter) {
        // Pending updates are removed first so only one polling chain exists. Otherwise the queued
        // delayed message and the new one would both repost themselves every 250 ms.
        cancelUpdate()
        coordProvider = coordProv
        // Resetting the last shown point makes the next tick redraw the text in the new format,
        // even if the map has not moved.
        lastPoint.set(0.0, 0.0)
        scheduleUpdate()
    }

    /**
     * Schedule an update.
     */
    fun scheduleUpdate() {
        // Each handled message reposts itself, so calling this again without cancelUpdate stacks
        // an extra chain.
        sendMessage(obtainMessage(1))
    }

    /**
     * Cancel scheduled updates.
     */
    fun cancelUpdate() {
        removeMessages(1)
    }

    /**
     * Get the current position, show it in the text view if it changed
     * and schedule the next update.
     */
    override fun handleMessage(msg: Message) {
        // Returning here also ends polling, because the next update is posted only further down.
        if (mapView == null) return

        if (textView == null) return

        // Any odd what value triggers an update, but only 1 is ever sent.
        if ((msg.what and 1) == 1) {
            /*
             * If the crosshair features has been initialized get the coordinates from
             * the overlay otherwise get the map center.
             */
            if (addWaypointOverlay.isInitialized()) {
                addWaypointOverlay.getPivot(tmpPoint)
                mapView.screenToGeo(tmpPoint.x.toFloat(), tmpPoint.y.toFloat(), currentPoint)
            } else {
                mapView.getMapCenter(currentPoint)
            }

            val lat = currentPoint.latitude
            val lon = currentPoint.longitude
            // If the position has not really changed --> ignore
            if (lat != lastPoint.latitude || lon != lastPoint.longitude) {
                // With no provider the text is cleared while lastPoint still advances. It then
                // stays empty until the position changes or a provider is set.
                textView.text = coordProvider?.formatCoordinates(lat, lon, ", ")
                lastPoint.setFromPoint(currentPoint)
            }

            // Schedule upcoming update within given time frame.
            sendEmptyMessageDelayed(1, 250)
        }
    }
}
