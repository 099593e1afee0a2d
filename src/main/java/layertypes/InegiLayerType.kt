package layertypes

import com.miberen.mapapp.R

/**
 * The INEGI (Mexico) WMS overlays: each type names the label shown for the overlay.
 *
 * @param labelRes string resource of the overlay's label
 */
enum class InegiLayerType(val labelRes: Int) {
    ROADS(R.string.inegi_roads),
    RAILWAYS(R.string.inegi_railways),
    AIRPORTS(R.string.inegi_airports),
    WATER(R.string.inegi_water),
    GEO_NAME_REGISTRY(R.string.inegi_geo_names),
    RURAL_LOCALITIES(R.string.inegi_rural_localities),
    SMALL_LOCALITIES(R.string.inegi_small_localities),
    VOLCANOES(R.string.inegi_volcanoes),
    GEO_ESTALES(R.string.inegi_geo_estatales),
    MUNICIPAL_LIMITS(R.string.inegi_municipal_limits),
    AGEB_RURAL(R.string.inegi_ageb_rural),
    AGEB_URBANA(R.string.inegi_ageb_urbana);

    companion object {
        /** GetMap service of INEGI's "Mapa Digital de México" WMS. */
        const val WMS_URL = "https://gaia.inegi.org.mx/NLB/tunnel/wms/mdm6wms?map=/opt/map/mdm60/mdm61leyendaen.map"
    }
}
