/*
 * Runs one nearby search per view model: it fetches JSON for a latitude and longitude, turns each
 * entry of its "results" array into an MFSearchResult, and publishes the list through results.
 * Fetching and parsing run on the IO dispatcher, and the flags and LiveData are set on the main
 * dispatcher.
 */
package com.miberen.mapapp

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.util.GeoUtils
import app.util.NetUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * View model for searches.
 */
class SearchViewModel : ViewModel() {
    private val httpClient = NetUtils()

    val results = MutableLiveData<ArrayList<MFSearchResult>>()

    private var searchDone = false
    private var searching = false

    fun searchNearby(lat: Double, lon: Double) {
        // The call is ignored while a search runs or after one has finished; searchDone is never
        // reset, so at most one search completes.
        if (searchDone || searching) return

        searching = true

        CoroutineScope(Dispatchers.Main).launch {
            val list = withContext(Dispatchers.IO) {
                val l = ArrayList<MFSearchResult>()

                val url = "https://search.example/mfi/searchMFM?lat=${GeoUtils.formatPrecise(lat)}&lon=${GeoUtils.formatPrecise(lon)}"
                val json = httpClient.fetchText(url).text
                json?.let {
                    val jsonRoot = JSONObject(json)
                    val results = jsonRoot.getJSONArray("results")
                    val count = results.length()
                    for (idx in 0 until count) {
                        val jsonResult = results.getJSONObject(idx)
                        MFSearchResult.fromJson(jsonResult)?.let { l.add(it) }
                    }
                }

                l
            }
            // An empty list, including one from a null response, leaves results untouched, but the
            // search still counts as done.
            if (list.isNotEmpty()) results.value = list
            searchDone = true
            searching = false
        }
    }
}
