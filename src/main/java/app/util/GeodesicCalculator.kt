/*
 * Computes distances between latitude/longitude pairs in degrees, and destination points from a
 * start, bearing and distance, through one abstract calculator implemented here by Android
 * Location, Vincenty's ellipsoidal formulas and a spherical haversine model. Callers hold a
 * GeodesicCalculator and call distanceMeters or destinationCoords; distanceBetween and
 * destinationFrom only unpack GeoPoint fields into those calls. Destination results are written
 * into a caller-supplied AGeoPoint that is returned, so one point can be refilled across calls.
 * Ellipsoid holds axis and flattening parameters, which the Vincenty direct solution reads from
 * WGS84 while its inverse solution uses its own constants.
 */
package app.util

import android.location.Location
import app.route.GeoPoint
import com.miberen.mapapp.model.AGeoPoint
import java.lang.Math.toDegrees
import java.lang.Math.toRadians
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

abstract class GeodesicCalculator {
    abstract fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double

    /**
     * Fills reuse with the point reached after dist meters along the bearing in degrees; the
     * Vincenty and spherical versions return that same object rather than a new one.
     */
    abstract fun destinationCoords(lat: Double, lon: Double, dist: Double, bearing: Double, reuse: AGeoPoint): AGeoPoint

    fun distanceBetween(start: GeoPoint, end: GeoPoint): Double {
        return distanceMeters(start.latitude, start.longitude, end.latitude, end.longitude)
    }

    fun destinationFrom(start: GeoPoint, dist: Double, bearing: Double, reuse: AGeoPoint): AGeoPoint =
        destinationCoords(start.latitude, start.longitude, dist, bearing, reuse)

    /**
     * Uses the Android [Location] class' calculations.
     */
    class LocationGeodesic : GeodesicCalculator() {
        // Two Location objects are kept and overwritten on every distanceMeters call instead of
        // being allocated per call.
        private val startLoc = Location("")
        private val endLoc = Location("")


        override fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            startLoc.latitude = lat1
            startLoc.longitude = lon1
            endLoc.latitude = lat2
            endLoc.longitude = lon2
            // distanceTo yields a Float in meters, widened to Double here.
            return startLoc.distanceTo(endLoc).toDouble()
        }

        override fun destinationCoords(lat: Double, lon: Double, dist: Double, bearing: Double, reuse: AGeoPoint): AGeoPoint {
            TODO("not implemented")
        }
    }

    /**
     * Holds an ellipsoid's semi-major and semi-minor axes in meters plus its flattening and
     * inverse flattening; create derives the rest from the semi-major axis and inverse flattening.
     */
    class Ellipsoid(val semiMajorAxis: Double, val semiMinorAxis: Double, val flattening: Double, val inverseFlattening: Double) {
        companion object {
            /**
             * WGS-84 ellipsoid.
             */
            val WGS84: Ellipsoid = create(6_378_137.0, 298.257223563)

            fun create(semiMajorAxis: Double, inverseFlattening: Double): Ellipsoid {
                // For WGS84, f = 1/298.257223563 ≈ 0.0033528, so the semi-minor axis becomes
                // 6,378,137 × (1 − f) ≈ 6,356,752.3 m.
                val flattening = 1.0 / inverseFlattening
                return Ellipsoid(
                        semiMajorAxis, semiMajorAxis * (1.0 - flattening), flattening, inverseFlattening)
            }
        }
    }

    /**
     * Vincenty geodetic direct and inverse calculation.
     */
    class VincentyGeodesic : GeodesicCalculator() {
        /** The results from [inverse]. */
        class VincentyResult(
                /** distance between two given latitude/longitude. */
                var distance: Double,
                /** Initial direction to the second given lat/long. */
                var initialBearing: Double,
                var finalBearing: Double)

        /**
         * Computes the Vincenty formula inverse problem.
         * Calculate geodesic distance (in m) between two points specified by latitude/longitude
         * (in numeric degrees) using Vincenty inverse formula for ellipsoids
         *
         * @param lat1 first point latitude in decimal degrees
         * @param lon1 first point longitude in decimal degrees
         * @param lat2 second point latitude in decimal degrees
         * @param lon2 second point longitude in decimal degrees
         */
        fun inverse(lat1: Double, lon1: Double, lat2: Double, lon2: Double): VincentyResult {
            val a: Double
            val b: Double
            val f: Double // WGS-84 ellipsoid params
            val l: Double
            var lambda: Double
            var sinSigma: Double
            val tanU1: Double
            val tanU2: Double
            var sinLambda: Double
            var cosLambda: Double
            var cosSqAlpha: Double
            var cos2SigmaM: Double
            var sinAlpha: Double
            var cosSigma: Double
            var cos2SqAlpha: Double
            var sigma: Double
            val bigA: Double
            val bigB: Double
            var bigC: Double
            var iterationLimit: Double
            val uSq: Double
            val deltaSigma: Double
            val s: Double
            val λ1 = Math.toRadians(lon1)
            val λ2 = Math.toRadians(lon2)
            val φ1 = Math.toRadians(lat1)
            val φ2 = Math.toRadians(lat2)
            /**
             * Hard-coded ellipsoid: a and f match Ellipsoid.WGS84 and b is its semi-minor axis, so
             * this method does not read the Ellipsoid class.
             */
            a = 6_378_137.0
            b = 6_356_752.314245
            f = 1 / 298.257223563
            l = λ2 - λ1
            /**
             * Reduced latitudes on the auxiliary sphere: tan U = (1 − f) tan φ, with cos U = 1/√(1
             * + tan²U) and sin U = tan U · cos U, which avoids further trig calls.
             */
            tanU1 = (1 - f) * tan(φ1)
            val cosU1 = 1 / sqrt(tanU1 * tanU1 + 1)
            val sinU1 = tanU1 * cosU1
            tanU2 = (1 - f) * tan(φ2)
            val cosU2 = 1 / sqrt(tanU2 * tanU2 + 1)
            val sinU2 = tanU2 * cosU2
            /**
             * lambda, the longitude difference on the auxiliary sphere, starts from the
             * ellipsoidal difference l and is refined until it settles.
             */
            lambda = l
            /**
             * At most 100 refinements; if the count reaches zero, the method throws after the
             * loop.
             */
            iterationLimit = 100.0

            do {
                sinLambda = sin(lambda)
                cosLambda = cos(lambda)
                sinSigma = sqrt(cosU2 * sinLambda * (cosU2 * sinLambda) + (cosU1 * sinU2 -
                        sinU1 * cosU2 * cosLambda) * (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda))

                // Zero angular separation means the points coincide, so zero distance and zero
                // bearings are returned before the division by sinSigma below.
                if (sinSigma == 0.0) {
                    return VincentyResult(0.0, 0.0, 0.0) // co-incident points
                }
                cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda
                sigma = atan2(sinSigma, cosSigma)
                sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma
                cosSqAlpha = 1 - sinAlpha * sinAlpha
                // Dividing by cosSqAlpha gives NaN when it is zero, which happens for a geodesic
                // running along the equator.
                cos2SigmaM = cosSigma - 2.0 * sinU1 * sinU2 / cosSqAlpha

                if (java.lang.Double.isNaN(cos2SigmaM)) {
                    cos2SigmaM = 0.0 // equatorial line: cosSqAlpha=0
                }
                bigC = f / 16.0 * cosSqAlpha * (4.0 + f * (4.0 - 3.0 * cosSqAlpha))
                cos2SqAlpha = cos2SigmaM * cos2SigmaM
                val nextLambda = l + (1.0 - bigC) * f * sinAlpha * (sigma + bigC * sinSigma * (cos2SigmaM + bigC * cosSigma * (-1.0 + 2.0 * cos2SqAlpha)))

                // Stops once lambda changes by no more than 1e-12 radians; the negated form also
                // stops on a NaN difference.
                if (!(abs(nextLambda - lambda) > 1e-12)) {
                    break
                }
                // Counts down once per refinement; reaching zero leaves iterationLimit at exactly
                // 0.0, which the check after the loop turns into an exception.
                iterationLimit--
                if (!(iterationLimit > 0.0)) {
                    break
                }
                lambda = nextLambda
            } while (true)

            if (iterationLimit == 0.0) {
                throw IllegalStateException("Formula failed to converge")
            }
            /**
             * u² = cos²α · (a² − b²)/b² drives the series coefficients A and B, which turn the arc
             * sigma on the auxiliary sphere into a length on the ellipsoid.
             */
            uSq = cosSqAlpha * (a * a - b * b) / (b * b)
            bigA = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)))
            bigB = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)))
            deltaSigma = (bigB
                    * sinSigma
                    * (cos2SigmaM + bigB
                    / 4
                    * (cosSigma * (-1 + 2 * cos2SqAlpha) - bigB / 6
                    * cos2SigmaM
                    * (-3 + 4 * sinSigma * sinSigma)
                    * (-3 + 4 * cos2SqAlpha))))
            /**
             * Geodesic length in meters: b · A · (σ − Δσ).
             */
            s = b * bigA * (sigma - deltaSigma)

            /**
             * Forward and reverse azimuths use the lambda from the last loop pass, in radians
             * within (−π, π].
             */
            var fwdAz = atan2(cosU2 * sinLambda, cosU1 * sinU2 - sinU1 * cosU2 * cosLambda)
            var revAz = atan2(cosU1 * sinLambda, -sinU1 * cosU2 + cosU1 * sinU2 * cosLambda)

            /**
             * Adding 2π and taking the remainder maps to [0, 2π): −π/2 becomes 3π/2, reported as
             * 270 degrees.
             */
            fwdAz = (fwdAz + 2.0 * PI) % (2.0 * PI)
            revAz = (revAz + 2.0 * PI) % (2.0 * PI)

            return VincentyResult(s, toDegrees(fwdAz), toDegrees(revAz))
        }

        fun inverseBetween(start: GeoPoint, end: GeoPoint): VincentyResult = inverse(start.latitude, start.longitude, end.latitude, end.longitude)

        /**
         * Computes the Vincenty formula direct problem.
         *
         * @param lat1
         * start point latitude in decimal degrees
         * @param lon1
         * start point longitude in decimal degrees
         * @param alpha1
         * start point bearing in decimal degrees
         * @param s
         * distance in meters along the geodesic
         * @param point
         * receives the destination point lat/lon and its end bearing
         */
        private fun direct(ellipsoid: Ellipsoid, lat1: Double, lon1: Double, alpha1: Double, s: Double, point: AGeoPoint) {
            // Unlike inverse, the direct problem reads the axes and flattening from the given
            // ellipsoid.
            val a = ellipsoid.semiMajorAxis
            val b = ellipsoid.semiMinorAxis
            val bSq = b * b // ellipsoid params
            val f = ellipsoid.flattening

            val φ1 = toRadians(lat1)
            val cosAlpha1: Double
            val sinAlpha1: Double
            val tanU1: Double
            val cosSqAlpha: Double
            var sigma: Double
            var cos2SigmaM: Double
            var sinSigma: Double
            var cosSigma: Double
            val bigB: Double
            val bigA: Double

            cosAlpha1 = cos(toRadians(alpha1))
            sinAlpha1 = sin(toRadians(alpha1))
            tanU1 = (1.0 - f) * tan(φ1)
            val uCosU1 = 1.0 / sqrt(1.0 + tanU1 * tanU1)
            val uSinU1 = tanU1 * uCosU1
            // sigma1 is the arc on the auxiliary sphere from the equator to the start point along
            // the geodesic; 2·sigma1 + sigma gives 2σm in the loop.
            val sigma1 = atan2(tanU1, cosAlpha1)
            val sinAlpha = uCosU1 * sinAlpha1
            val sinSqAlpha = sinAlpha * sinAlpha
            cosSqAlpha = 1 - sinSqAlpha
            val uSq = cosSqAlpha * (a * a - bSq) / bSq
            bigA = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)))
            bigB = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)))

            // First guess: the distance as an arc on a sphere of radius b · A; each pass then adds
            // the Δσ correction.
            sigma = s / (b * bigA)
            do {
                cos2SigmaM = cos(2.0 * sigma1 + sigma) // sigma1 = angular distance on the sphere from the equator to the start point
                val cos2Sigma1 = cos2SigmaM * cos2SigmaM
                sinSigma = sin(sigma)
                val sin2Sigma = sinSigma * sinSigma
                cosSigma = cos(sigma)
                val bigDeltaSigma = bigB * sinSigma * (cos2SigmaM + bigB / 4.0 * (cosSigma * (-1 + 2 * cos2Sigma1) - bigB / 6.0 * cos2SigmaM * (-3 + 4 * sin2Sigma) * (-3 + 4 * cos2Sigma1)))

                val nextSigma = s / (b * bigA) + bigDeltaSigma

                // Converged when sigma moves by less than 1e-13 radians; sigma takes the new value
                // before the test, so the loop leaves with the latest estimate.
                val converged = (nextSigma - sigma).absoluteValue < 0.0000000000001
                sigma = nextSigma
                if (converged) {
                    break
                }
            } while (true)

            // trigonometric values for the converged sigma
            cos2SigmaM = cos(2.0 * sigma1 + sigma)
            // The loop computed these from the sigma before its last update, so they are refreshed
            // for the final sigma used below.
            sinSigma = sin(sigma)
            cosSigma = cos(sigma)

            // tmp is shared by the latitude formula and the end-bearing formula.
            val tmp = uSinU1 * sinSigma - uCosU1 * cosSigma * cosAlpha1
            val φ2 = atan2(uSinU1 * cosSigma + uCosU1 * sinSigma * cosAlpha1,
                    (1.0 - f) * sqrt(sinAlpha * sinAlpha + tmp.pow(2.0)))
            // λ is the longitude difference on the auxiliary sphere; L below subtracts the
            // flattening correction to get the ellipsoidal difference.
            val λ = atan2(sinSigma * sinAlpha1, uCosU1 * cosSigma - uSinU1 * sinSigma * cosAlpha1)
            val c = f / 16.0 * cosSqAlpha * (4.0 + f * (4.0 - 3.0 * cosSqAlpha))
            val L = λ - (1.0 - c) * f * sinAlpha * (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)))

            val alpha2: Double = atan2(sinAlpha, -tmp)
            // The end bearing is stored on the point as text under "endBearing", in degrees within
            // (−180, 180], not shifted to 0..360 as inverse does.
            point.putExtra("endBearing", toDegrees(alpha2).toString())
            // Latitude goes first, then longitude; the longitude is not wrapped, so starting at
            // 179 and moving 2 degrees east gives 181.
            point.set(toDegrees(φ2), lon1 + toDegrees(L))
        }

        /**
         * Calculate geodesic distance (in m) between two points specified by latitude/longitude
         * (in numeric degrees).
         *
         * @param lat1
         * first point latitude in decimal degrees
         * @param lon1
         * first point longitude in decimal degrees
         * @param lat2
         * second point latitude in decimal degrees
         * @param lon2
         * second point longitude in decimal degrees
         * @return distance in meters between points.
         */
        override fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            return inverse(lat1, lon1, lat2, lon2).distance
        }

        override fun destinationCoords(lat: Double, lon: Double, dist: Double, bearing: Double, reuse: AGeoPoint): AGeoPoint {
            // direct takes the bearing before the distance, the reverse of this method's parameter
            // order.
            direct(Ellipsoid.WGS84, lat, lon, bearing, dist, reuse)

            return reuse
        }
    }

    /**
     * Haversine distance and destination point, assuming a spherical Earth.
     */
    class SphericalGeodesic : GeodesicCalculator() {

        override fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val rLat1 = toRadians(lat1)
            val rLat2 = toRadians(lat2)
            // Taking absolute differences does not change the result, because sin² of half the
            // angle is the same for either sign.
            val lon = toRadians((lon2 - lon1).absoluteValue)
            val lat = toRadians((lat2 - lat1).absoluteValue)

            val a = sin(lat / 2.0) * sin(lat / 2.0) + cos(rLat1) * cos(rLat2) * sin(lon / 2.0) * sin(lon / 2.0)
            // c is the central angle in radians; for 1 degree of longitude on the equator, a ≈
            // 7.615e-5, c ≈ 0.017453 and the result is about 111,320 m.
            val c = 2.0 * atan2(sqrt(a), sqrt(1.0 - a))

            // Uses a 6,378,140 m radius, which destinationCoords below shares.
            return c * 6_378_140.0 // Earth's radius in meters
        }

        override fun destinationCoords(lat: Double, lon: Double, dist: Double, bearing: Double, reuse: AGeoPoint): AGeoPoint {
            val φ1 = toRadians(lat)
            val λ1 = toRadians(lon)
            val θ = toRadians(bearing)
            // Dividing the distance by the radius gives the travelled arc in radians.
            val d = dist / 6_378_140.0 // angular distance, Earth's radius in meters

            val φ2 = asin(sin(φ1) * cos(d) + cos(φ1) * sin(d) * cos(θ))
            // λ2 is not wrapped into the ±180 degree range.
            val λ2 = λ1 + atan2(sin(θ) * sin(d) * cos(φ1), cos(d) - sin(φ1) * sin(φ2))

            // Latitude goes first, as in the Vincenty direct result.
            reuse.set(toDegrees(φ2), toDegrees(λ2))

            return reuse
        }
    }
}
