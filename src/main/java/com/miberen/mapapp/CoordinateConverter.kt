package com.miberen.mapapp

import com.miberen.mapapp.model.AGeoPoint

/**
 * Converter used to convert coordinates from a spatial reference into a geo point.
 *
 */
class CoordinateConverter(private val sourceCRSName: String, private val projectionCode : Int) : PointConverter {

    private val projection = EpsgProjections.getInstance()
    /**
     * Every call writes into this one buffer, so an instance must not convert on several threads
     * at once.
     */
    private val resultBuffer = DoubleArray(2)

    override fun convert(x: Double, y: Double, reuseGP: AGeoPoint): Boolean {
        // The transformed pair is read back from the buffer and handed to set with index 1 first,
        // then index 0.
        projection.transform(projectionCode, x, y, resultBuffer, true, true)
        reuseGP.set(resultBuffer[1], resultBuffer[0])
        // Returns true on every call.
        return true
    }
}
