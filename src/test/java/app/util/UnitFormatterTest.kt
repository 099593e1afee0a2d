/*
 * UnitFormatter.unitSystem is global state shared by every test, so metricAgain sets it back to 1
 * after each one. In these tests 1 gives metres and kilometres, 2 feet and miles, 3 nautical
 * miles, and 4 is refused.
 */
package app.util

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Distances and areas shown in the unit system the user picked. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UnitFormatterTest {

    @After
    fun metricAgain() {
        UnitFormatter.unitSystem = 1
    }

    @Test
    fun distanceSwitchesUnitsBySizeAndSystem() {
        assertMeasure(Measure.MeasureUnit.M, "850", UnitFormatter.formatDistance(850.0))
        // 12345 m becomes 12.35 km, with two decimals.
        assertMeasure(Measure.MeasureUnit.KM, "12.35", UnitFormatter.formatDistance(12345.0))
        assertMeasure(Measure.MeasureUnit.AREA_QKM, "2.5", UnitFormatter.formatArea(2_500_000.0, null, Measure()))
        // 5000 m² stays in square metres, while 2,500,000 m² switches to 2.5 km².
        assertMeasure(Measure.MeasureUnit.AREA_QM, "5000", UnitFormatter.formatArea(5000.0, null, Measure()))
        UnitFormatter.unitSystem = 2
        // 300 m / 0.3048 = 984.25 ft; 16093.44 m is exactly 10 miles.
        assertMeasure(Measure.MeasureUnit.FOOT, "984.25", UnitFormatter.formatDistance(300.0))
        assertMeasure(Measure.MeasureUnit.MILE, "10.00", UnitFormatter.formatDistance(16093.44))
        UnitFormatter.unitSystem = 3
        assertMeasure(Measure.MeasureUnit.NAUTICAL_MILE, "1.00", UnitFormatter.formatDistance(1852.0))
    }

    private fun assertMeasure(unit: Measure.MeasureUnit, value: String, measure: Measure) {
        assertEquals(unit, measure.getUnit())
        assertEquals(value, measure.value)
    }

    @Test(expected = IllegalArgumentException::class)
    fun unknownUnitSystemIsRefused() {
        // The setter itself throws, before any formatting happens.
        UnitFormatter.unitSystem = 4
    }
}
