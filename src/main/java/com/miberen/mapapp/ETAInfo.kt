/*
 * Carries an arrival-time estimate (validity flag, accuracy level, the method that produced it,
 * and two long values) and can be written to and rebuilt from an Android Parcel. The parcel
 * constructor must read the fields in exactly the order writeToParcel writes them.
 */
package com.miberen.mapapp

import android.os.Parcel
import android.os.Parcelable

class ETAInfo() : Parcelable {

    enum class Accuracy {
        NORMAL,
        LOW,
        INACCURATE
    }

    enum class EtaMethod {
        TimeDelta,
        SpeedAvg
    }

    var valid: Boolean = false
    var accuracy: Accuracy = Accuracy.INACCURATE
    var etaMethod: EtaMethod = EtaMethod.SpeedAvg

    /**
     * Both longs start at -1 until they are assigned.
     */
    var deltaTime: Long = -1L

    var avgSpeed: Long = -1L

    /**
     * Reads in writeToParcel's order: one byte, two enum ordinals, then two longs. An ordinal
     * outside the enum's range throws an index exception.
     */
    constructor(parcel: Parcel) : this() {
        val valid = parcel.readByte().toInt()
        this.valid = valid != 0

        var i = parcel.readInt()
        accuracy = Accuracy.entries.toTypedArray()[i]

        i = parcel.readInt()
        etaMethod = EtaMethod.entries.toTypedArray()[i]

        deltaTime = parcel.readLong()
        avgSpeed = parcel.readLong()
    }

    fun copyFrom(other: ETAInfo) {
        this.valid = other.valid
        this.accuracy = other.accuracy
        this.etaMethod = other.etaMethod
        this.deltaTime = other.deltaTime
        this.avgSpeed = other.avgSpeed
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte((if (this.valid) 1 else 0).toByte())
        // Enums are stored as ordinals, so reordering Accuracy or EtaMethod changes how parcels
        // that were already written decode.
        parcel.writeInt(accuracy.ordinal)
        parcel.writeInt(etaMethod.ordinal)
        parcel.writeLong(deltaTime)
        parcel.writeLong(avgSpeed)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ETAInfo> {
        override fun createFromParcel(parcel: Parcel): ETAInfo {
            return ETAInfo(parcel)
        }

        override fun newArray(size: Int): Array<ETAInfo?> {
            return arrayOfNulls(size)
        }
    }
}
