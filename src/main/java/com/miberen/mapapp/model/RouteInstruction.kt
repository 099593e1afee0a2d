/*
 * Holds one turn instruction of a route and carries it between Android components as a Parcelable.
 * It stores the text, turn sign, exit number, turn angle, start and end index, distance, duration
 * and a timestamp. writeToParcel and the Parcel constructor must keep the same field order, and
 * CREATOR ties the two together for the platform. TurnSign gives each turn kind a numeric code and
 * a localized label; in the parcel a sign travels as its ordinal.
 */
package com.miberen.mapapp.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.miberen.mapapp.R.string as ResourceIds
import app.util.ParcelHelper

/**
 * A single route instruction on a route.
 *
 */
class RouteInstruction : IRouteTurnInstruction {
    private var text: String? = null
    private var streetName: String? = null
    /**
     * The exit number of this instruction.
     */
    private var exitNumber = 0
    /**
     * The turn angle in degrees.
     */
    private var turnAngleDeg = 0.0
    /**
     * -1 marks an index not yet set; values are stored and parcelled as given with no range check.
     */
    private var startIndex = -1
    private var endIndex = -1
    private var sign = TurnSign.Undefined
    private var timestampMs = 0L

    private var distance = 0.0
    private var durationMs = 0L

    /** Whether the instruction is flagged */
    private var flagged = false

    /**
     * Leaves every field at its default: sign Undefined, indices -1, numbers zero, texts null.
     */
    constructor()

    /**
     * Backed by the sign set through setSign; writeToParcel stores its ordinal.
     */
    override val turnType: TurnSign
        get() = sign

    /**
     * Returns the distance.
     */
    fun getDistance2(): Double = distance

    /**
     * Returns the exit number of this turn instruction.
     */
    override fun getTurnIndex() = exitNumber

    /**
     * Returns the endIndex.
     */
    fun getEndIndex() = endIndex

    /**
     * Returns the startIndex.
     */
    fun getStartIndex() = startIndex

    /**
     * Returns the streetName.
     */
    fun getStreetName() = streetName

    /**
     * Returns the durationMs.
     */
    fun getDurationMs() = durationMs

    /**
     * Sets the distance.
     *
     * @see .getDistance2
     */
    fun setDistance(distance: Double) {
        this.distance = distance
    }

    /**
     * The instruction text.
     */
    override fun getText(): String? = text

    /**
     * Sets the end index
     */
    fun setEndIndex(endIndex: Int) {
        this.endIndex = endIndex
    }

    /**
     * Sets the exit number of this instruction.
     */
    fun setExitNumber(exitNumber: Int) {
        this.exitNumber = exitNumber
    }

    fun setSign(sign: TurnSign) {
        this.sign = sign
    }

    /**
     * Sets the start index
     */
    fun setStartIndex(startIndex: Int) {
        this.startIndex = startIndex
    }

    fun setText(text: String?) {
        this.text = text
    }

    /**
     * Sets the duration in milli seconds.
     */
    fun setDurationMs(durationMs: Long) {
        this.durationMs = durationMs
    }

    /**
     * Sets the turn angle in deg
     */
    fun setTurnAngleDeg(turnAngleDeg: Double) {
        this.turnAngleDeg = turnAngleDeg
    }

    fun setTimestampMs(timestampMs: Long) {
        this.timestampMs = timestampMs
    }

    /**
     * Prints the text (the string "null" when unset), the sign and the exit number. Under the
     * turnAngleDeg label it prints getDistance(), which returns the turn angle, not the distance
     * field.
     */
    override fun toString(): String {
        return text + "\n\n" +
                "Sign: $turnType\n" +
                "exitNumber: ${getTurnIndex()}\n" +
                "turnAngleDeg: ${getDistance()}"
    }

    /**
     * Returns the turn angle in degrees.
     */
    override fun getDistance(): Double {
        // This interface override returns the turn angle; the travelled distance stored by
        // setDistance is read through getDistance2.
        return turnAngleDeg
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later read. streetName is not among them, so it comes back null.
     */
    constructor(p: Parcel) {
        timestampMs = p.readLong()
        text = p.readString()
        distance = p.readDouble()
        durationMs = p.readLong()
        startIndex = p.readInt()
        endIndex = p.readInt()
        // Indexes entries by the written ordinal, so an int outside 0..21 throws. fromCode is not
        // used here; it would fall back to Undefined instead.
        sign = TurnSign.entries[p.readInt()]
        exitNumber = p.readInt()
        turnAngleDeg = p.readDouble()
        // Pairs with the ParcelHelper.writeBoolean call that ends writeToParcel.
        flagged = ParcelHelper.readBoolean(p)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(timestampMs)
        dest.writeString(text)
        dest.writeDouble(distance)
        dest.writeLong(durationMs)
        dest.writeInt(startIndex)
        dest.writeInt(endIndex)
        // Writes the ordinal, which equals the code for every entry (Undefined 0 through OffRoute
        // 21), so ordinal and code lookups agree as long as the enum keeps that order.
        dest.writeInt(turnType.ordinal)
        dest.writeInt(getTurnIndex())
        dest.writeDouble(getDistance())
        ParcelHelper.writeBoolean(dest, flagged)
    }

    override fun describeContents() = 0

    /**
     * Each code matches the entry's position; for example, KeepLeft sits fifth after Undefined and
     * has code 5.
     */
    enum class TurnSign(val code: Int) {
        /**
         * Undefined instruction.
         */
        Undefined(0),
        /**
         * Continue instruction.
         */
        Continue(1),
        /**
         * Turn slight left.
         */
        TurnSlightLeft(2),
        /**
         * Turn left.
         */
        TurnLeft(3),
        /**
         * Turn sharp left.
         */
        TurnSharpLeft(4),
        KeepLeft(5),
        /**
         * Turn slight right.
         */
        TurnSlightRight(6),
        /**
         * Turn right.
         */
        TurnRight(7),
        /**
         * Turn sharp right.
         */
        TurnSharpRight(8),
        KeepRight(9), ViaReached(10), UseRoundabout(11), UseRoundaboutLeft(12), UTurn(13), UTurnRight(14), Finish(15), Depart(
            16
        ),
        HeadNorth(17), HeadEast(18), HeadSouth(19), HeadWest(20),
        OffRoute(21);

        /**
         * An exhaustive when over all 22 entries, each mapped to its own string resource. A new
         * entry fails to compile until it gets a branch here.
         */
        fun getLabel(ctx: Context) =
            when (this) {
                TurnSharpLeft -> ctx.getString(ResourceIds.signTurnSharpLeft)
                TurnLeft -> ctx.getString(ResourceIds.signTurnLeft)
                TurnSlightLeft -> ctx.getString(ResourceIds.signTurnSlightLeft)
                Continue -> ctx.getString(ResourceIds.signContinue)
                TurnSlightRight -> ctx.getString(ResourceIds.signTurnSlightRight)
                TurnRight -> ctx.getString(ResourceIds.signTurnRight)
                TurnSharpRight -> ctx.getString(ResourceIds.signTurnSharpRight)
                Finish -> ctx.getString(ResourceIds.signFinish)
                ViaReached -> ctx.getString(ResourceIds.signViaReached)
                UseRoundabout -> ctx.getString(ResourceIds.signUseRoundabout)
                UseRoundaboutLeft -> ctx.getString(ResourceIds.signUseRoundaboutLeft)
                KeepLeft -> ctx.getString(ResourceIds.signKeepLeft)
                KeepRight -> ctx.getString(ResourceIds.signKeepRight)
                UTurn -> ctx.getString(ResourceIds.signUTurn)
                UTurnRight -> ctx.getString(ResourceIds.signUTurnRight)
                Depart -> ctx.getString(ResourceIds.signDepart)
                HeadNorth -> ctx.getString(ResourceIds.signHeadNorth)
                HeadEast -> ctx.getString(ResourceIds.signHeadEast)
                HeadSouth -> ctx.getString(ResourceIds.signHeadSouth)
                HeadWest -> ctx.getString(ResourceIds.signHeadWest)
                OffRoute -> ctx.getString(ResourceIds.signOffRoute)
                Undefined -> ctx.getString(ResourceIds.signUndefined)
            }

        companion object SignLookup {
            /**
             * Linear search over entries; an unknown code such as 99 or -1 gives Undefined rather
             * than an exception.
             */
            fun fromCode(code: Int) =
                entries.find { it.code == code } ?: Undefined
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RouteInstruction> = object : Parcelable.Creator<RouteInstruction> {
            override fun createFromParcel(p: Parcel) = RouteInstruction(p)
            // Returns an array of nulls of the requested size for the framework to fill.
            override fun newArray(size: Int) = arrayOfNulls<RouteInstruction?>(size)
        }
    }
}
