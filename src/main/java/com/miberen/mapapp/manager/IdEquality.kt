package com.miberen.mapapp.manager

import com.miberen.mapapp.Shape
import selection.ItemSelection

/**
 * Compares items only by id value.
 */
class IdEquality : ItemSelection.ItemEquality<Shape> {
    override fun equalIds(o0: Shape, o1: Shape): Boolean = o0.id == o1.id
}
