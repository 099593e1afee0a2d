/*
 * Nearby-search hit whose equality uses the SearchResult check but only matches other
 * NearbySearchResult objects. Its hash is the base hash plus one.
 */
package com.miberen.mapapp.search.nearby

import com.miberen.mapapp.search.SearchResult

class NearbySearchResult(provider: String, name: String, latitude: Double, longitude: Double, desc: String? = null
) : SearchResult(provider, name, latitude, longitude, desc) {

    private var position = -1


    override fun equals(other: Any?): Boolean =
        if (other != null && other is NearbySearchResult)
            super.equals(other)
        else
            false


    override fun hashCode(): Int =
        super.hashCode() + 1
}
