/*
 * Displays only the path component of a Uri passed in the fragment arguments. The text view is set
 * only if the Uri is present.
 */
package com.miberen.mapapp

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

class UriPathFragment : Fragment() {

    private lateinit var tvPath: TextView
    private var pathUri: Uri? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without arguments or the path key, pathUri stays null and the text view keeps its layout
        // text.
        arguments?.let {
            if (it.containsKey(ARG_PATH)) {
                pathUri = it.getParcelable(ARG_PATH)
            }
        }

        val view = inflater.inflate(ResourceIdTable.fragUriPath, container, false)
        tvPath = view.findViewById(ResourceIds.tvPath)
        pathUri?.let {
            tvPath.text = it.path
        }
        return view
    }

    companion object {

        private const val ARG_PATH = "pUri"
    }
}
