package com.miberen.mapapp.wizard

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Provides the data for one geometry to import.
 *
 * @param name The entries name.
 * @param desc The entries description.
 */
@Parcelize
data class ShapeToImport(val name: String, val desc: String) : Parcelable
