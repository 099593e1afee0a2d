package app.util

import android.os.Parcel

/** Booleans in a [Parcel] as one int each (Parcel.readBoolean needs API 29). */
object ParcelHelper {

    fun readBoolean(parcel: Parcel): Boolean = parcel.readInt() != 0

    fun writeBoolean(parcel: Parcel, value: Boolean) = parcel.writeInt(if (value) 1 else 0)
}
