/*
 * Groups search results under one category string and lets the group cross process boundaries as a
 * Parcelable. writeToParcel writes the category first and the results array second, and the Parcel
 * constructor reads them back in that order.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import com.miberen.mapapp.search.SearchResult

/**
 * Carries the search results per category.
 */
class CategorizedSearchResults(private val category: String) : Parcelable {

    val results = ArrayList<SearchResult>()
    /**
     * score is not written to the parcel, so a copy rebuilt from a Parcel has -1f.
     */
    var score = -1f

    companion object CREATOR : Parcelable.Creator<CategorizedSearchResults> {

        override fun createFromParcel(parcel: Parcel): CategorizedSearchResults {
            return CategorizedSearchResults(parcel)
        }

        override fun newArray(size: Int): Array<CategorizedSearchResults?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * A null category string throws here.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!) {
        (parcel.readParcelableArray(CategorizedSearchResults::class.java.classLoader)?.let {
            if (it.isNotEmpty()) {
                for (p in it) {
                    results.add(p as SearchResult)
                }
            }
        })
    }

    /**
     * Unknown categories give -1, which getLocalizedCategory treats as "show the raw category
     * text".
     */
    fun labelResId(): Int {
        return when (category) {
            "POI" -> R.string.poi
            "Place Name" -> R.string.place_name
            "Waypoint" -> R.string.waypoint
            "Coordinate" -> R.string.coordinate
            "Track" -> R.string.tracks
            "Route" -> R.string.routes
            "Nearby" -> R.string.nearby
            else -> -1
        }
    }

    fun getLocalizedCategory(ctx: Context): String {
        val resId = labelResId()
        return if (resId != -1) ctx.getString(resId)
        else category
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(category)
        parcel.writeParcelableArray(results.toTypedArray(), 0)
    }

    override fun describeContents(): Int {
        return 0
    }
}
