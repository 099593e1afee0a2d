/*
 * Holds one segment's index, bounding box and point list; getFdPoints hands out the stored list
 * itself.
 */
package app.route

import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84

class FdSegment(private val id: Long, private val index: Int, private val bbox: BBox84, private val fdPoints: ArrayList<AGeoPoint>) {

    fun getBbox(): BBox84 = bbox

    fun getFdPoints(): ArrayList<AGeoPoint> = fdPoints

    fun getIndex(): Int = index

}
