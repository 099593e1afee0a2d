package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

/**
 * The map screen's navigation drawer: the app's name and whether it runs as the free or the pro version.
 */
class NavigationDrawerFragment : Fragment() {

    private val purchaseViewModel: PurchaseViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_navigation_drawer, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        refresh()
    }

    fun refresh() {
        view?.findViewById<TextView>(R.id.versionState)?.setText(
            if (purchaseViewModel.isProVersion()) R.string.pro_version else R.string.free_version
        )
    }

    fun onDrawerOpened() {
        refresh()
    }
}
