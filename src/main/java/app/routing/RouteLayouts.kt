package app.routing

import com.miberen.mapapp.R

/** Layouts of the route setup's buttons; each refers to the R field of that layout. */
object RouteLayouts {
    const val labelButton = R.layout.label_button
    const val routeTypeButton = R.layout.route_type_button
}
