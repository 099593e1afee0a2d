/*
 * Parcelable value that pairs an elevation with the enum naming where it came from.
 */
package com.miberen.mapapp.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Elevation Parcel
 */
class Elevation(private val elevation: Double, private val source: Source) : Parcelable {

    enum class Source {SRTMMiberen}

    /**
     * The source is read back by ordinal, so the Source constants must keep their order, and the
     * double-then-int read must match writeToParcel.
     */
    constructor(parcel: Parcel) : this(
        parcel.readDouble(),
        Source.values()[parcel.readInt()]) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(elevation)
        parcel.writeInt(source.ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Elevation> {
        override fun createFromParcel(parcel: Parcel): Elevation {
            return Elevation(parcel)
        }

        override fun newArray(size: Int): Array<Elevation?> {
            return arrayOfNulls(size)
        }
    }

}
