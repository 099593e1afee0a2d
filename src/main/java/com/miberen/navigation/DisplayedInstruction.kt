package com.miberen.navigation

import com.miberen.mapapp.model.RouteInstruction

/** The instruction the navigation panel shows, with its distance [label] (e.g. "250 m"). */
class DisplayedInstruction(val instruction: RouteInstruction) {
    var label: String? = null
}
