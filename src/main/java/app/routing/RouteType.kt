package app.routing

/**
 * A kind of route a provider can calculate, e.g. walking or driving.
 *
 * @param type the profile this route type belongs to
 * @param vehicle the vehicle name the routing engine uses
 * @param label the label shown to the user
 */
class RouteType(val type: Profile, val vehicle: String, val label: String = vehicle) {

    /** Engine specific profile name (e.g. a BRouter profile), if any. */
    var profile: String? = null

    /** Icon resource id, 0 if none. */
    var iconId: Int = 0

    fun setIconRes(iconRes: Int) {
        iconId = iconRes
    }

    enum class Profile(val id: Int, val value: String) {
        FootWalking(0, "foot-walking"),
        FootHiking(1, "foot-hiking"),
        CyclingRegular(2, "cycling-regular"),
        CyclingMountain(3, "cycling-mountain"),
        DrivingCar(4, "driving-car");
    }
}
