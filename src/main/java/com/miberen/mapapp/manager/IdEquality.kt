package com.miberen.mapapp.manager

import com.miberen.mapapp.TimedLocationItem as Shape
import app.selection.ItemSelection

/**
 * Compares items only by id value.
 */
class IdEquality : ItemSelection.ItemEquality<Shape> {
    /**
     * Two items count as the same when their ids match, even if other fields differ.
     */
    override fun equalsById(o0: Shape, o1: Shape): Boolean = o0.id == o1.id
}
