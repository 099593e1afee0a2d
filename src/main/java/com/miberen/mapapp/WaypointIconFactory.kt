/*
 * Turns integer icon codes into map markers and draws them onto a Canvas. The codes come from the
 * TrackIconType enum, whose labels also allow lookup from text. On the first request for a code,
 * iconByCode builds a MapIcon with that code's drawable, anchor and background style, and keeps it
 * in iconCache for later calls. drawIcon and drawIconByCode go through that lookup, then pass the
 * canvas, position, scale and selection flag to MapIcon.draw, which places the drawable so its
 * anchor falls on the given point. The companion object groups the codes into waypoint and track
 * lists by MapIconCategory.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R.color as ColorRes
import com.miberen.mapapp.R.dimen as DimenRes
import app.route.FloatPoint
import com.miberen.mapapp.R.color as IconColors
import com.miberen.mapapp.R.drawable as IconDrawables

class WaypointIconFactory(private val context: Context) {
    /**
     * Holds one MapIcon per code for the factory's lifetime. It is a plain HashMap with no
     * locking, and only iconByCode fills it.
     */
    private val iconCache = HashMap<Int, MapIcon>()

    /**
     * Lookups go by code, not declaration order, so codes 52 to 54 sitting before 47 has no effect
     * on fromCode. Codes 10 to 19 and 55 to 99 have no entry. A label only matters for entries
     * reached through fromName.
     */
    enum class TrackIconType(val code: Int, val label: String? = null) {
        WAYPOINT_BLUE(0, "pin,blue"),
        WAYPOINT_GREEN(1, "pin,green"),
        WAYPOINT_RED(2, "pin,red"),
        WAYPOINT_ORANGE(3, "pin,orange"),
        WAYPOINT_YELLOW(4, "pin,yellow"),

        SMALL_CIRCLE_BLUE(5, "circle,blue"),
        SMALL_CIRCLE_GREEN(6, "circle,green"),
        SMALL_CIRCLE_RED(7, "circle,red"),
        SMALL_CIRCLE_ORANGE(8, "circle,orange"),
        SMALL_CIRCLE_YELLOW(9, "circle,yellow"),

        WAYPOINT_CAMPGROUND(20),
        WAYPOINT_ATTRACTION(21),
        WAYPOINT_FOOD(22),
        WAYPOINT_SLEEP(23),
        WAYPOINT_MOBILE_HOME(24),
        WAYPOINT_HIKING_HUT(25),
        WAYPOINT_SLEEPING_HUT(26),
        WAYPOINT_EXTINGUISHER(27),
        WAYPOINT_FISHING(28),

        WAYPOINT_SWIMMING(29),
        WAYPOINT_HOME(30, "home"),
        WAYPOINT_BEACH(31, "beach"),
        WAYPOINT_DRINK(32),
        WAYPOINT_CAR(33, "car"),
        WAYPOINT_EV_STATION(34),
        WaypointWoodAxe(35, "axe"),
        WaypointTechService(36),
        WaypointCaravan(37),
        WaypointSnowMobile(38),
        WaypointHiking(39, "hiking"),
        WaypointAnimalDog(40, "dog"),
        WaypointAnimalFox(41, "fox"),
        WaypointAnimalRabbit(42, "rabbit"),
        WaypointAnimalDeer(43, "deer"),
        WaypointAnimalBirdOfPrey(44),
        WaypointAnimalPig(45, "pig"),
        WaypointAnimalBear(46, "bear"),

        WaypointAnimalHorse(52, "horse"),
        WaypointAnimalBat(53, "bat"),
        WaypointAnimalSpider(54, "spider"),

        WaypointQuestionMark(47),
        WaypointExclamationMark(48),
        WaypointCheckedMark(49),
        WaypointXMark(50, "x"),
        WaypointNoTransit(51),

        TrackStart(100),
        TrackEnd(101),
        TrackSegmentStart(102),
        TrackSegmentEnd(103);

        companion object {
            /**
             * Linear scan over all entries. A code with no entry, such as 15, returns null rather
             * than throwing.
             */
            fun fromCode(code: Int): TrackIconType? {
                return entries.firstOrNull { it.code == code }
            }

            /**
             * The input is lowercased and trimmed before comparing, so " Pin,Blue " becomes
             * "pin,blue" and finds WAYPOINT_BLUE. Labels must therefore be written in lowercase to
             * be found, and entries with a null label never match.
             */
            fun fromName(name: String): TrackIconType? {
                return entries.firstOrNull { it.label == name.lowercase().trim() }
            }
        }
    }

    enum class MapIconCategory(private val code: Int) {
        Waypoint(0),
        Track(1);

        companion object {
            /**
             * Maps literal values rather than reading the constructor codes, so adding a category
             * means updating both this when and iconsFor.
             */
            fun fromCode(code: Int): MapIconCategory? {
                return when (code) {
                    0 -> Waypoint
                    1 -> Track
                    else -> null
                }
            }
        }
    }

    /**
     * Returns the icon it drew so the caller can read its width, height or labelGap. A code that
     * iconByCode does not know throws there and never reaches the draw call.
     */
    fun drawIconByCode(canvas: Canvas, code: Int, x: Float, y: Float, scale: Float, selected: Boolean): MapIcon? {
        return iconByCode(code)?.also {
            it.draw(canvas, x, y, scale, selected)
        }
    }

    /**
     * Overload taking the enum. With the defaults, the icon is drawn unscaled and unselected.
     */
    fun drawIcon(canvas: Canvas, type: TrackIconType, x: Float, y: Float, scale: Float = 1f, selected: Boolean = false): MapIcon? {
        return drawIconByCode(canvas, type.code, x, y, scale, selected)
    }

    /**
     * Every TrackIconType entry has a branch below, so only integers outside the enum reach the
     * else and throw IllegalArgumentException. The method never returns null, because only
     * non-null icons are stored.
     */
    fun iconByCode(code: Int): MapIcon? {
        // A hit returns the instance built earlier, so the drawable and resource lookups in
        // MapIcon's init run once per code.
        return if (iconCache.containsKey(code)) iconCache[code]
        else {
            when (code) {
                // Pins use anchor (0.5, 1) so their bottom-centre tip marks the point, and circle
                // = true draws a ring around that point beneath the pin.
                TrackIconType.WAYPOINT_BLUE.code -> MapIcon(context, code, IconDrawables.ic_action_location, anchorX = 0.5f, anchorY = 1f, circle = true)
                TrackIconType.WAYPOINT_GREEN.code -> MapIcon(context, code, IconDrawables.ic_action_location_2, anchorX = 0.5f, anchorY = 1f, circle = true)
                TrackIconType.WAYPOINT_RED.code -> MapIcon(context, code, IconDrawables.ic_action_location_4, anchorX = 0.5f, anchorY = 1f, circle = true)
                TrackIconType.WAYPOINT_ORANGE.code -> MapIcon(context, code, IconDrawables.ic_action_location_3, anchorX = 0.5f, anchorY = 1f, circle = true)
                TrackIconType.WAYPOINT_YELLOW.code -> MapIcon(context, code, IconDrawables.ic_action_location_5, anchorX = 0.5f, anchorY = 1f, circle = true)
                // Dots keep the default centred anchor and get no background.
                TrackIconType.SMALL_CIRCLE_BLUE.code -> MapIcon(context, code, IconDrawables.ic_dot_blue)
                TrackIconType.SMALL_CIRCLE_GREEN.code -> MapIcon(context, code, IconDrawables.ic_dot_green)
                TrackIconType.SMALL_CIRCLE_ORANGE.code -> MapIcon(context, code, IconDrawables.ic_dot_orange)
                TrackIconType.SMALL_CIRCLE_RED.code -> MapIcon(context, code, IconDrawables.ic_dot_red)
                TrackIconType.SMALL_CIRCLE_YELLOW.code -> MapIcon(context, code, IconDrawables.ic_dot_yellow)
                // Pictogram waypoints are centred and drawn over a rounded background rectangle.
                TrackIconType.WAYPOINT_ATTRACTION.code -> MapIcon(context, code, IconDrawables.ic_checkbox_attraction, roundRect = true)
                TrackIconType.WAYPOINT_CAMPGROUND.code -> MapIcon(context, code, IconDrawables.ic_tent, roundRect = true)
                TrackIconType.WAYPOINT_FOOD.code -> MapIcon(context, code, IconDrawables.ic_cutlery, roundRect = true)
                TrackIconType.WAYPOINT_MOBILE_HOME.code -> MapIcon(context, code, IconDrawables.ic_house_mobile, roundRect = true)
                TrackIconType.WAYPOINT_SLEEP.code -> MapIcon(context, code, IconDrawables.ic_sleep, roundRect = true)
                TrackIconType.WAYPOINT_HIKING_HUT.code -> MapIcon(context, code, IconDrawables.ic_hiking_hut, roundRect = true)
                TrackIconType.WAYPOINT_SLEEPING_HUT.code -> MapIcon(context, code, IconDrawables.ic_sleep_hut, roundRect = true)
                TrackIconType.WAYPOINT_EXTINGUISHER.code -> MapIcon(context, code, IconDrawables.ic_extinguisher, roundRect = true)
                TrackIconType.WAYPOINT_FISHING.code -> MapIcon(context, code, IconDrawables.ic_fishing_pond, roundRect = true)
                TrackIconType.WAYPOINT_SWIMMING.code -> MapIcon(context, code, IconDrawables.ic_swim, roundRect = true)
                TrackIconType.WAYPOINT_BEACH.code -> MapIcon(context, code, IconDrawables.ic_beach, roundRect = true)
                TrackIconType.WAYPOINT_DRINK.code -> MapIcon(context, code, IconDrawables.ic_cup, roundRect = true)
                TrackIconType.WAYPOINT_HOME.code -> MapIcon(context, code, IconDrawables.ic_home, roundRect = true)
                TrackIconType.WAYPOINT_CAR.code -> MapIcon(context, code, IconDrawables.ic_car, roundRect = true)
                TrackIconType.WAYPOINT_EV_STATION.code -> MapIcon(context, code, IconDrawables.ic_ev_station, roundRect = true)
                TrackIconType.WaypointWoodAxe.code -> MapIcon(context, code, IconDrawables.ic_wood_axe, roundRect = true)
                TrackIconType.WaypointTechService.code -> MapIcon(context, code, IconDrawables.ic_tech_service, roundRect = true)
                TrackIconType.WaypointCaravan.code -> MapIcon(context, code, IconDrawables.ic_caravan, roundRect = true)
                TrackIconType.WaypointSnowMobile.code -> MapIcon(context, code, IconDrawables.ic_snowmobile, roundRect = true)
                TrackIconType.WaypointHiking.code -> MapIcon(context, code, IconDrawables.ic_hiking, roundRect = true)
                TrackIconType.WaypointAnimalDog.code -> MapIcon(context, code, IconDrawables.ic_animal_dog, roundRect = true)
                TrackIconType.WaypointAnimalFox.code -> MapIcon(context, code, IconDrawables.ic_animal_fox, roundRect = true)
                TrackIconType.WaypointAnimalRabbit.code -> MapIcon(context, code, IconDrawables.ic_animal_rabbit, roundRect = true)
                TrackIconType.WaypointAnimalDeer.code -> MapIcon(context, code, IconDrawables.ic_animal_deer, roundRect = true)
                TrackIconType.WaypointAnimalBirdOfPrey.code -> MapIcon(context, code, IconDrawables.ic_animal_bird_of_prey, roundRect = true)
                TrackIconType.WaypointAnimalPig.code -> MapIcon(context, code, IconDrawables.ic_animal_pig, roundRect = true)
                TrackIconType.WaypointAnimalBear.code -> MapIcon(context, code, IconDrawables.ic_animal_bear, roundRect = true)
                TrackIconType.WaypointAnimalHorse.code -> MapIcon(context, code, IconDrawables.ic_animal_horse, roundRect = true)
                TrackIconType.WaypointAnimalBat.code -> MapIcon(context, code, IconDrawables.ic_animal_bat, roundRect = true)
                TrackIconType.WaypointAnimalSpider.code -> MapIcon(context, code, IconDrawables.ic_animal_spider, roundRect = true)
                TrackIconType.WaypointNoTransit.code -> MapIcon(context, code, IconDrawables.ic_no_transit, roundRect = true)
                // Unlike the other mark icons, the X mark is drawn without a rounded background.
                TrackIconType.WaypointXMark.code -> MapIcon(context, code, IconDrawables.ic_checkbox_x)
                TrackIconType.WaypointQuestionMark.code -> MapIcon(context, code, IconDrawables.ic_question_mark_round, roundRect = true)
                TrackIconType.WaypointExclamationMark.code -> MapIcon(context, code, IconDrawables.ic_exclamation_mark_round, roundRect = true)
                TrackIconType.WaypointCheckedMark.code -> MapIcon(context, code, IconDrawables.ic_checked_round, roundRect = true)
                // Track start and end use the same bottom-centre anchor as the pins, but have no
                // ring.
                TrackIconType.TrackStart.code -> MapIcon(context, code, IconDrawables.ic_track_start, anchorX = 0.5f, anchorY = 1f)
                TrackIconType.TrackEnd.code -> MapIcon(context, code, IconDrawables.ic_track_end, anchorX = 0.5f, anchorY = 1f)
                // Segment markers are centred and have no background.
                TrackIconType.TrackSegmentStart.code -> MapIcon(context, code, IconDrawables.ic_track_segment_start)
                TrackIconType.TrackSegmentEnd.code -> MapIcon(context, code, IconDrawables.ic_track_segment_end)
                else -> throw IllegalArgumentException("unsupported type!")
            }.also { icon ->
                iconCache[code] = icon
            }
        }
    }

    /**
     * Because every enum entry has a branch in iconByCode, this does not throw for any
     * TrackIconType.
     */
    fun getIcon(type: TrackIconType): MapIcon? {
        return iconByCode(type.code)
    }

    /**
     * Draws one drawable at an anchor point, optionally over a ring (circle) or a rounded
     * rectangle (roundRect). anchorX and anchorY are fractions of the drawable's width and height.
     */
    class MapIcon(
        ctx: Context,
        val code: Int,
        val resId: Int,
        val anchorX: Float = 0.5f,
        val anchorY: Float = 0.5f,
        private val circle: Boolean = false,
        private val roundRect: Boolean = false
    ) {

        private val drawable: Drawable

        val width: Int
        val height: Int

        private val colorNormal: Int
        private val colorInner: Int

        /**
         * A selected icon with a ring turns the outer ring white, and any selected icon is
         * enlarged by selectedScale on top of the caller's scale.
         */
        private val colorSelected = Color.WHITE
        private val selectedScale = 1.5f

        /**
         * Created in init only when circle or roundRect is set. It stays null for plain icons,
         * which draw only the drawable.
         */
        private var paint: Paint? = null
        private val offsetX: Float
        private val offsetY: Float

        private val cornerRadius: Float

        /**
         * Zero unless circle is set, so labelGap is also zero for icons without a ring.
         */
        var circleRadius = 0f
            private set

        /** Space between the icon's bottom edge and a label below it (the circle drawn around the anchor). */
        val labelGap: Float
            get() = circleRadius

        init {
            // The drawable is loaded once and its bounds are fixed at the origin with its
            // intrinsic size. draw moves the canvas instead of changing these bounds.
            drawable = ContextCompat.getDrawable(ctx, resId)!!

            width = drawable.intrinsicWidth
            height = drawable.intrinsicHeight
            drawable.setBounds(0, 0, width, height)

            // colorNormal fills the outer ring when the icon is not selected, and colorInner fills
            // the inner disc at half the radius.
            colorNormal = ContextCompat.getColor(ctx, ColorRes.waypoint_circle)
            colorInner = ContextCompat.getColor(ctx, ColorRes.waypoint_circle_center)
            cornerRadius = ctx.resources.getDimension(DimenRes.icon_corner_radius)

            // Pixel distance from the drawable's top-left corner to its anchor. For example, a
            // 48x48 pin with anchor (0.5, 1) gives offsetX 24 and offsetY 48.
            offsetX = width * anchorX
            offsetY = height * anchorY

            // circle is checked first, so when both flags are set only the circle paint and radius
            // are set up.
            if (circle) {
                paint = Paint().apply { isAntiAlias = true }
                circleRadius = ctx.resources.getDimension(DimenRes.waypoint_circle_radius)
            } else if (roundRect) {
                // FILL_AND_STROKE fills the rectangle. Its colour is fixed here, because draw
                // never recolours this paint.
                paint = Paint().apply {
                    isAntiAlias = true
                    style = Paint.Style.FILL_AND_STROKE
                    color = ContextCompat.getColor(ctx, IconColors.icon_background)
                }
            }
        }

        /**
         * Draws the waypoint icon at the given canvas coordinates.
         */
        fun draw(
            canvas: Canvas,
            x: Float,
            y: Float,
            scale: Float = 1.0f,
            selected: Boolean = false,
        ) {
            // save and the matching restore at the end keep every translate and scale local to
            // this icon, so several draws on the same canvas do not pile up transforms.
            canvas.save()
            // Moving the origin to (x, y) first makes both scale calls pivot on the anchor point
            // rather than on the canvas corner.
            canvas.translate(x, y)
            if (scale != 1.0f) canvas.scale(scale, scale)
            // The two scales multiply: scale 2 with selected gives 2 × 1.5 = 3 times the intrinsic
            // size.
            if (selected) canvas.scale(selectedScale, selectedScale)

            // The ring is drawn while the origin is still at the anchor, so it is centred on (x,
            // y) rather than on the drawable, and it sits underneath the drawable.
            if (circle) {
                paint?.apply {
                    // This paint is shared by every draw of this icon, so its colour is set on
                    // each call instead of relying on the previous one.
                    val colorToUse = if (selected) colorSelected else colorNormal
                    color = colorToUse
                    canvas.drawCircle(0f, 0f, circleRadius, this)
                    color = colorInner
                    canvas.drawCircle(0f, 0f, circleRadius * .5f, this)
                }
            }

            // Shift so that the anchor point lies at (x, y)
            canvas.translate(-offsetX, -offsetY)

            // The background covers the drawable's full bounds and is drawn first so it sits
            // behind it. paint is non-null here because init creates one whenever roundRect is
            // true.
            if (roundRect) {
                canvas.drawRoundRect(
                    0f, 0f, width.toFloat(), height.toFloat(),
                    cornerRadius,
                    cornerRadius,
                    paint!!
                )
            }

            // The shift by the anchor offset comes after scaling, so the offset is in unscaled
            // pixels and scales with the icon, keeping the anchor fixed at (x, y).
            drawable.draw(canvas)
            canvas.restore()
        }

        /**
         * Takes the position from a FloatPoint and hands its coordinates to the other draw
         * overload.
         */
        fun draw(canvas: Canvas, pf: FloatPoint, scale: Float = 1.0f, selected: Boolean = false) {
            draw(canvas, pf.x, pf.y, scale, selected)
        }
    }

    companion object {
        /**
         * Every non-track entry appears here once, grouped in an order that differs from code
         * order. Callers of iconsFor receive this sequence.
         */
        private val waypointTypes = listOf(
            TrackIconType.WAYPOINT_BLUE,
            TrackIconType.WAYPOINT_GREEN,
            TrackIconType.WAYPOINT_RED,
            TrackIconType.WAYPOINT_ORANGE,
            TrackIconType.WAYPOINT_YELLOW,

            TrackIconType.SMALL_CIRCLE_BLUE,
            TrackIconType.SMALL_CIRCLE_GREEN,
            TrackIconType.SMALL_CIRCLE_RED,
            TrackIconType.SMALL_CIRCLE_ORANGE,
            TrackIconType.SMALL_CIRCLE_YELLOW,

            TrackIconType.WAYPOINT_ATTRACTION,
            TrackIconType.WAYPOINT_CAMPGROUND,
            TrackIconType.WAYPOINT_FOOD,
            TrackIconType.WAYPOINT_MOBILE_HOME,
            TrackIconType.WAYPOINT_SLEEP,
            TrackIconType.WAYPOINT_HIKING_HUT,
            TrackIconType.WAYPOINT_SLEEPING_HUT,
            TrackIconType.WAYPOINT_EXTINGUISHER,
            TrackIconType.WAYPOINT_FISHING,
            TrackIconType.WAYPOINT_SWIMMING,
            TrackIconType.WaypointTechService,
            TrackIconType.WaypointWoodAxe,
            TrackIconType.WaypointSnowMobile,
            TrackIconType.WaypointHiking,
            TrackIconType.WaypointCaravan,
            TrackIconType.WAYPOINT_BEACH,
            TrackIconType.WAYPOINT_DRINK,
            TrackIconType.WAYPOINT_HOME,
            TrackIconType.WAYPOINT_CAR,
            TrackIconType.WAYPOINT_EV_STATION,

            TrackIconType.WaypointAnimalDog,
            TrackIconType.WaypointAnimalFox,
            TrackIconType.WaypointAnimalRabbit,
            TrackIconType.WaypointAnimalDeer,
            TrackIconType.WaypointAnimalBirdOfPrey,
            TrackIconType.WaypointAnimalPig,
            TrackIconType.WaypointAnimalBear,
            TrackIconType.WaypointAnimalHorse,
            TrackIconType.WaypointAnimalBat,
            TrackIconType.WaypointAnimalSpider,

            TrackIconType.WaypointNoTransit,
            TrackIconType.WaypointXMark,

            TrackIconType.WaypointQuestionMark,
            TrackIconType.WaypointExclamationMark,
            TrackIconType.WaypointCheckedMark,
        )

        /**
         * The four track markers. Together with waypointTypes, these cover every TrackIconType
         * entry.
         */
        private val trackTypes = listOf(
            TrackIconType.TrackStart,
            TrackIconType.TrackEnd,
            TrackIconType.TrackSegmentStart,
            TrackIconType.TrackSegmentEnd
        )

        /**
         * The when is exhaustive over the enum, so adding a MapIconCategory will not compile until
         * this returns a list for it.
         */
        fun iconsFor(cat: MapIconCategory): List<TrackIconType> = when (cat) {
            MapIconCategory.Waypoint -> waypointTypes
            MapIconCategory.Track -> trackTypes
        }
    }

}
