/*
 * Mutable parcelable record of an azimuth with its accuracy and the source that produced it,
 * defaulting to the magnetic sensor. Every constructor and update path writes the azimuth through
 * the open setAzimuth. Copying and parceling read it through the open getAzimuth, so a subclass
 * that overrides these controls both storage and output.
 */
package com.miberen.mapapp.model

import com.miberen.mapapp.R.string as StringRes
import android.content.Context
import android.os.Parcel
import android.os.Parcelable

/**
 * Value object for an orientation.
 */
open class Orientation : Parcelable {

    /**
     * Source (Sensor-like) of the orientation.
     *
     */
    enum class Source {MAG_SENSOR, GPS_DELTA}

    /**
     * The getter is renamed to azimuthValue on the JVM so it does not clash with the explicit
     * getAzimuth function.
     */
    var azimuth: Float = 0f
        @JvmName("azimuthValue") get
        private set

    private var source = Source.MAG_SENSOR

    private var accuracy = 0

    /**
     * Constructor.
     *
     * @param orientation Orientation
     * @param accuracy the accuracy.
     * @param source the orientation-source.
     */
    constructor(orientation: Float, accuracy: Int, source: Source) {
        updateAll(orientation, source, accuracy)
    }

    constructor(p: Parcel) {
        setAzimuth(p.readFloat())
        accuracy = p.readInt()
        source = p.readSerializable() as Source
    }

    constructor() {
        this.source = Source.MAG_SENSOR
    }

    constructor(source: Source) {
        this.source = source
    }

    fun getAccuracy(): Int {
        return accuracy
    }

    /**
     * Returns the azimuth value.
     *
     */
    open fun getAzimuth(): Float {
        return azimuth
    }

    fun getSource(): Source {
        return source
    }

    fun getSourceLabel(ctx: Context): String = when (source) {
        // Only the magnetic sensor label comes from resources; every other source shows the fixed
        // text GPS.
        Source.MAG_SENSOR -> ctx.getString(StringRes.mag_sensor)
        else -> "GPS"
    }

    /**
     * Keeps the current source and returns this for chaining.
     */
    fun update(orientation: Float, accuracy: Int): Orientation {
        setAzimuth(orientation)
        this.accuracy = accuracy

        return this
    }

    fun updateAll(orientation: Float, source: Source, accuracy: Int): Orientation {
        setAzimuth(orientation)
        this.source = source
        this.accuracy = accuracy

        return this
    }

    fun copyFrom(other: Orientation): Orientation {
        // Reads other's getAzimuth, so an overriding subclass supplies the copied value.
        return updateAll(other.getAzimuth(), other.source, other.accuracy)
    }

    fun setAccuracy(accuracy: Int) {
        this.accuracy = accuracy
    }

    open fun setAzimuth(azimuth: Float) {
        this.azimuth = azimuth
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes a float, an int, then the serialized enum, the same order the Parcel constructor
        // reads.
        dest.writeFloat(getAzimuth())
        dest.writeInt(accuracy)
        dest.writeSerializable(source)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Orientation> {
            override fun createFromParcel(parcel: Parcel): Orientation {
                return Orientation(parcel)
            }

            override fun newArray(size: Int): Array<Orientation?> {
                return arrayOfNulls(size)
            }
        }
    }
}
