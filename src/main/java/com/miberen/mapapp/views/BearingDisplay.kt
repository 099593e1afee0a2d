package com.miberen.mapapp.views

/** A data-field view that shows the course to a destination: the compass views' [CompassListener]. */
typealias BearingDisplay = CompassListener
