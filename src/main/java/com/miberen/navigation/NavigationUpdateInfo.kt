package com.miberen.navigation

import android.os.Parcel
import android.os.Parcelable
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.RouteInstruction
import navigation.NavigationState

/**
 * One navigation update: the (snapped) position on the route, whether navigation is active, the
 * destination and the remaining distance in meters.
 */
class NavigationUpdateInfo(
    val location: AGeoPoint,
    var active: Boolean = false,
    var destination: AGeoPoint? = null,
    var remainingDistance: Double = 0.0
) : Parcelable {

    /** Whether the position is on the route, off it, or at its end. */
    var state: NavigationState = NavigationState.NotStarted

    /** The next instruction, once it is near enough to be shown. */
    var instruction: DisplayedInstruction? = null

    /** The text to speak, once per instruction. */
    var message: String? = null

    override fun describeContents(): Int = 0

    /**
     * Fields are written in exactly the order createFromParcel reads them, because a Parcel is
     * read by position, not by name.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(location, flags)
        dest.writeInt(if (active) 1 else 0)
        dest.writeParcelable(destination, flags)
        dest.writeDouble(remainingDistance)
        // Only the ordinal is written, so reordering NavigationState entries changes which state
        // is read back.
        dest.writeInt(state.ordinal)
        dest.writeString(message)
        // With no instruction, both this and the label are written as null, and the reader then
        // leaves instruction null.
        dest.writeParcelable(instruction?.instruction, flags)
        dest.writeString(instruction?.label)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NavigationUpdateInfo> {
            override fun createFromParcel(source: Parcel): NavigationUpdateInfo {
                val cl = AGeoPoint::class.java.classLoader
                return NavigationUpdateInfo(
                    source.readParcelable(cl) ?: AGeoPoint(),
                    source.readInt() == 1,
                    source.readParcelable(cl),
                    source.readDouble()
                ).apply {
                    // Indexes entries by the written ordinal and throws if it is out of range.
                    state = NavigationState.entries[source.readInt()]
                    message = source.readString()
                    val shown = source.readParcelable<RouteInstruction>(RouteInstruction::class.java.classLoader)
                    val label = source.readString()
                    instruction = shown?.let { DisplayedInstruction(it).apply { this.label = label } }
                }
            }

            override fun newArray(size: Int): Array<NavigationUpdateInfo?> = arrayOfNulls(size)
        }
    }
}
