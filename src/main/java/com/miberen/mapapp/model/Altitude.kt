/*
 * Holds an altitude value with its reference system and source, and writes and reads them through
 * a Parcel.
 */
package com.miberen.mapapp.model

import android.os.Parcel
import android.os.Parcelable
import com.miberen.mapapp.AltitudeReference

/**
 * Represents an altitude value.
 */
class Altitude(private val altitude: Double, private val refSystem: AltitudeReference, private val source: Altitude.Source = Source.GPS) :
    Parcelable {

    enum class Source {
        GPS
    }

    fun getAltitude(): Double = altitude

    fun getRefSystem(): AltitudeReference = refSystem

    /* Parcelable implementation */

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(this.altitude)
        // Enums are stored by ordinal, so reordering or inserting constants in AltitudeReference
        // or Source changes how earlier parcels decode.
        parcel.writeInt(refSystem.ordinal)
        parcel.writeInt(source.ordinal)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Altitude> {
        override fun createFromParcel(parcel: Parcel): Altitude {
            // Reads in the same order writeToParcel writes: the double, then the reference
            // ordinal, then the source ordinal. An out-of-range ordinal throws
            // ArrayIndexOutOfBoundsException.
            val altitude = parcel.readDouble()
            val refSystem = AltitudeReference.values()[parcel.readInt()]
            val source = Source.values()[parcel.readInt()]
            return Altitude(altitude, refSystem, source)
        }

        override fun newArray(i: Int): Array<Altitude?> {
            return arrayOfNulls(i)
        }
    }
}
