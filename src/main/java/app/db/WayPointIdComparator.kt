/*
 * Treats two WayPoints as equal for ItemSelection when their ids match, ignoring other fields.
 */
package app.db

import app.selection.ItemSelection
import com.miberen.mapapp.model.WayPoint

class WayPointIdComparator internal constructor() : ItemSelection.ItemEquality<WayPoint> {

    override fun equalsById(o0: WayPoint, o1: WayPoint): Boolean {
        return o0.id == o1.id
    }
}
