/*
 * Carries a map feature's id, type, feature set id, attribute map and optional center across a
 * Parcel, with title and subtitle hooks that subclasses fill in. The Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them, and CREATOR routes unparceling through
 * that constructor.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.miberen.mapapp.model.AGeoPoint
import app.geo.features.GdObjectType

open class DrawnFeatureInfo(val id: Long, val type: GdObjectType) : Parcelable {
    /**
     * Stays -1 unless a caller or subclass assigns a feature set id.
     */
    var featureSetId = -1L
    var attributes: HashMap<String, Any> = HashMap()

    var center: AGeoPoint? = null
        set(value) {
            // A null assignment is ignored and the previous center is kept; a non-null point goes
            // into a fresh AGeoPoint filled through setFromPoint, not the caller's instance.
            if (value != null) {
                val p = AGeoPoint()
                p.setFromPoint(value)
                field = p
            }
        }

    constructor(src: Parcel) : this(src.readLong(), GdObjectType.lookup.fromValue(src.readInt())) {
        featureSetId = src.readLong()
        val loader = AGeoPoint::class.java.classLoader
        src.readMap(attributes, loader)
        // A 1 or 0 flag precedes the optional center, matching writeToParcel; a zero flag leaves
        // center null.
        val isCenterSet = src.readInt()
        if (isCenterSet > 0) {
            center = src.readParcelable(loader)
        }
    }

    open fun getTitle(ctx: Context): String? = null
    open fun getSubtitle(ctx: Context): String = ""

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(this.id)
        dest.writeInt(type.value)
        dest.writeLong(this.featureSetId)
        dest.writeMap(attributes)

        dest.writeInt(if (center != null) 1 else 0)
        center?.let {
            dest.writeParcelable(it, 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DrawnFeatureInfo> = object : Parcelable.Creator<DrawnFeatureInfo> {
            override fun createFromParcel(source: Parcel): DrawnFeatureInfo {
                return DrawnFeatureInfo(source)
            }

            override fun newArray(size: Int): Array<DrawnFeatureInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
