package app.routing

import com.miberen.mapapp.R

/**
 * Layouts of the route screens under the holder name their callers use; each refers to the R field.
 */
object RouteLayouts {
    val labelButton = R.layout.route_label_button
    val routeTypeButton = R.layout.route_type_button
}
