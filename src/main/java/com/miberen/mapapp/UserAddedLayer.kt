package com.miberen.mapapp

/**
 * A map layer the user adds from a file; it names the file extensions it reads.
 */
interface UserAddedLayer {
    val supportedExtensions: Array<String>
}
