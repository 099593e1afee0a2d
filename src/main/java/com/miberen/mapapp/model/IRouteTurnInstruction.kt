/*
 * Declares a parcelable route turn with its turn sign, index, optional text and distance.
 */
package com.miberen.mapapp.model

import android.os.Parcelable

/**
 * Turn instruction of a route.
 */
interface IRouteTurnInstruction : Parcelable {

    val turnType: RouteInstruction.TurnSign

    fun getTurnIndex(): Int

    fun getText(): String?
    fun getDistance(): Double
}
