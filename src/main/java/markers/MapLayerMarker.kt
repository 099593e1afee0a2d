package markers

/**
 * Marks a map layer class (a [com.miberen.mapapp.TiledMapLayer] an app can offer).
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class MapLayerMarker
