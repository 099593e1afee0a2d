package res

import com.miberen.mapapp.R

/** Layouts of the Mapsforge render-theme panel. */
object LayoutResources {
    @JvmField
    val configPanel = R.layout.mapsforge_config_panel
}
