/*
 * Gives named constants for resource ids, each set to the R field on its line and grouped into
 * nested objects by resource kind: animations, layouts, strings, icons, booleans, colours,
 * dimensions and styleables. Callers write, for example, AppResources2.DimenRes.markerRadius
 * instead of the R field. Some names share one id, so changing such an R field changes every alias
 * at once.
 */
package com.miberen.mapapp

/**
 * Resource ids used under this holder name; each refers to the R field of the same name.
 */
object AppResources2 {
    /**
     * Same id as ColorRes.trackColor further down; both names stay valid.
     */
    const val trackColor = R.color.trackColor

    /**
     * The slide animations come in four directions for entering and leaving; slideIn and slideOut
     * are aliases of the left-hand pair.
     */
    object AnimRes {
        const val fade_in = R.anim.fade_in
        const val fade_out = R.anim.fade_out
        const val slide_in_left = R.anim.slide_in_left
        const val slide_in_right = R.anim.slide_in_right
        const val slide_in_top = R.anim.slide_in_top
        const val slide_in_bottom = R.anim.slide_in_bottom
        const val slide_out_left = R.anim.slide_out_left
        const val slide_out_right = R.anim.slide_out_right
        const val slide_out_top = R.anim.slide_out_top
        const val slide_out_bottom = R.anim.slide_out_bottom
        const val slideIn = R.anim.slide_in_left
        const val slideOut = R.anim.slide_out_left
    }

    object LayoutRes {
        const val listContent = R.layout.list_content
    }

    /**
     * String ids; the name of a constant does not always match its resource name, as the aliases
     * below show.
     */
    object StringRes {
        const val manufacturer = R.string.manufacturer
        const val model = R.string.model
        const val system_info = R.string.system_info
        const val coordinates = R.string.coordinates
        const val version_name_fallback = R.string.version_name_fallback
        const val error_title = R.string.error_title
        const val fallbackLabel = R.string.fallbackLabel
        const val layerNameFallback = R.string.layerNameFallback
        const val description = R.string.description
        const val routeRequestFailed = R.string.routeRequestFailed
        const val loading = R.string.loading
        const val route_from_track = R.string.route_from_track
        /**
         * folderEmpty and emptyFolder both resolve to R.string.emptyFolder.
         */
        const val folderEmpty = R.string.emptyFolder
        const val emptyFolder = R.string.emptyFolder
        const val track = R.string.track
        /**
         * The upper-case name DELETE points to the lower-case resource R.string.delete.
         */
        const val DELETE = R.string.delete
        const val network_unavailable = R.string.network_unavailable
        const val loading_layer_suggestions = R.string.loading_layer_suggestions
        const val next = R.string.next
        const val error = R.string.error
        const val genericError = R.string.genericError
        // measure unit pickers
        const val customUnit = R.string.customUnit
    }

    /**
     * Drawable ids for travel modes (foot, hike, bike, mtb, car) and for suggestions.
     */
    object IconIds {
        const val footIcon = R.drawable.footIcon
        const val hikeIcon = R.drawable.hikeIcon
        const val bikeIcon = R.drawable.bikeIcon
        const val mtbIcon = R.drawable.mtbIcon
        const val carIcon = R.drawable.carIcon
        const val ic_suggestions = R.drawable.ic_suggestions
    }

    object BoolRes {
        const val using_tablet_layout = R.bool.using_tablet_layout
    }

    /**
     * These two string ids sit at the top level rather than inside StringRes, so they are
     * referenced as AppResources2.waypoints and AppResources2.altitude.
     */
    const val waypoints = R.string.waypoints
    const val altitude = R.string.altitude
    /**
     * This ColorRes is separate from AppResources.ColorRes, so each name must be qualified with
     * its holder.
     */
    object ColorRes {
        const val courseMarkerColor = R.color.courseMarkerColor
        const val direction_arrow_fill = R.color.direction_arrow_fill
        const val direction_arrow_stroke = R.color.direction_arrow_stroke
        const val targetArrowFill = R.color.targetArrowFill
        const val targetArrowStroke = R.color.targetArrowStroke
        const val type_distribution_default = R.color.type_distribution_default
        const val compassTargetArrow = R.color.compassTargetArrow
        const val calloutBorderColor = R.color.calloutBorderColor
        const val calloutFillColor = R.color.calloutFillColor
        const val labelBackground = R.color.labelBackground
        const val labelFillColor = R.color.labelFillColor
        const val labelTextColor = R.color.labelTextColor
        const val outlineColor = R.color.outlineColor
        const val strokeColor = R.color.strokeColor
        const val routePoint = R.color.routePoint
        const val active = R.color.active
        const val inactive = R.color.inactive
        // the on-screen cursor pad (views/OnScreenCursorsView)
        const val cursor_arrow_stroke = R.color.cursor_arrow_stroke
        const val cursor_arrow_fill = R.color.cursor_arrow_fill
        const val cursor_pressed = R.color.cursor_pressed
        // labeled views, track layer
        const val boxDivider = R.color.boxDivider
        const val boxOutline = R.color.boxOutline
        const val text = R.color.text
        const val trackColor = R.color.trackColor
        const val pointColor = R.color.pointColor
    }

    /**
     * Dimension ids; a caller turns them into pixels through the resources, not by reading the
     * number here.
     */
    object DimenRes {
        const val bearingTextSize = R.dimen.bearingTextSize
        const val cardinalTextSize = R.dimen.cardinalTextSize
        const val cardinalTickWidth = R.dimen.cardinalTickWidth
        const val degreeTextSize = R.dimen.degreeTextSize
        const val labelOffset = R.dimen.labelOffset
        const val labelStrokeWidth = R.dimen.labelStrokeWidth
        const val labelTextSizeMin = R.dimen.labelTextSizeMin
        const val majorTickLength = R.dimen.majorTickLength
        const val markerRadius = R.dimen.markerRadius
        const val minorTickLength = R.dimen.minorTickLength
        const val outline_width = R.dimen.outline_width
        const val scaleTextSizeMax = R.dimen.scaleTextSizeMax
        const val thinStrokeWidth = R.dimen.thinStrokeWidth
        const val titleTextSize = R.dimen.titleTextSize
        const val unitTextSize = R.dimen.unitTextSize
        const val view_line_width = R.dimen.view_line_width
        // the on-screen cursor pad (views/OnScreenCursorsView)
        const val outline_pulse_radius_start = R.dimen.outline_pulse_radius_start
        const val outline_pulse_radius_end = R.dimen.outline_pulse_radius_end
        const val crosshairRadius = R.dimen.crosshairRadius
        const val strokeWidthThin = R.dimen.strokeWidthThin
        const val ringStrokeWidth = R.dimen.ringStrokeWidth
        const val smallOffset = R.dimen.smallOffset
        const val directionTextSize = R.dimen.directionTextSize
        const val directionSmallTextSize = R.dimen.directionSmallTextSize
        const val calloutSize = R.dimen.calloutSize
        const val inset = R.dimen.inset
        const val labelOffsetY = R.dimen.labelOffsetY
        const val padding = R.dimen.padding
        const val paddingX = R.dimen.paddingX
        const val spacing = R.dimen.spacing
        const val strokeWidth = R.dimen.strokeWidth
        const val textSize = R.dimen.textSize
        const val tickLength = R.dimen.tickLength
        const val tickMargin = R.dimen.tickMargin
        const val tickOffset = R.dimen.tickOffset
        const val outlined_text_size = R.dimen.outlined_text_size
        const val outlined_text_stroke_width = R.dimen.outlined_text_stroke_width
        const val labelCornerRadius = R.dimen.labelCornerRadius
        const val labelGap = R.dimen.labelGap
        const val dashLength = R.dimen.dashLength
        const val pointStrokeWidth = R.dimen.pointStrokeWidth
        const val selectedStrokeWidth = R.dimen.selectedStrokeWidth
        const val labelTextSize = R.dimen.labelTextSize
        // labeled views, track layer
        const val default_line_stroke_size = R.dimen.default_line_stroke_size
        const val corner_path_effect_radius = R.dimen.corner_path_effect_radius
        const val default_font_size = R.dimen.default_font_size
        const val default_margin = R.dimen.default_margin
        const val pointRadius = R.dimen.pointRadius
    }

    // labeled views
    object StyleableRes {
        /**
         * A styleable is an int array, which Kotlin cannot declare as const, so it is a plain val;
         * the attribute indices below are const ints.
         */
        val LabeledDivider = R.styleable.LabeledDivider
        /**
         * Index of the label attribute within the LabeledDivider array.
         */
        const val LabeledDivider_lbldvd_label = R.styleable.LabeledDivider_lbldvd_label
        val LabeledLinearLayout = R.styleable.LabeledLinearLayout
        /**
         * Index of the label attribute within the LabeledLinearLayout array.
         */
        const val LabeledLinearLayout_lbllinly_label = R.styleable.LabeledLinearLayout_lbllinly_label
    }
}
