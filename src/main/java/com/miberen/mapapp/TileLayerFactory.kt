/*
 * Factory contract: a name, the file extensions it handles, and building a MapItem from a map
 * directory and projections.
 */
package com.miberen.mapapp

import android.content.Context
import java.io.File

interface TileLayerFactory {

    class LayerOption(val enabled: Boolean = true, val label: String? = null)

    fun getName(): String

    fun createSource(
        context: Context,
        mapDir: File,
        projections: EpsgProjections
    ): MapItem

    fun getSupportedExtensions(): Array<String>
}
