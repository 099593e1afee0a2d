/*
 * Stateless numeric helpers for rounding to multiples, orders of magnitude, sign comparison and
 * non-negative remainders.
 */
package app.util;

public final class MathUtils {

    public static final MathUtils INSTANCE = new MathUtils();

    private MathUtils() {
    }

    /**
     * ceilToMultiple(7, 5): 7 % 5 is 2, ceil(1.4) is 2, giving 10; exact multiples return
     * unchanged.
     */
    public static double ceilToMultiple(double value, double div) {
        if (value % div == 0) return value;
        int candidate = (int) Math.ceil(value / div);
        return candidate * div;
    }

    public static double floorToMultiple(double value, double div) {
        if (value % div == 0) return value;
        int candidate = (int) Math.floor(value / div);
        return candidate * div;
    }

    /**
     * 0.05 gives floor(log10 0.05) = floor(-1.30) = -2; zero is special-cased to 0.
     */
    public static int orderOfMagnitude(double value) {
        if (value == 0) return 0;
        else return (int) Math.floor(Math.log10(Math.abs(value)));
    }

    /**
     * Zero counts as non-negative, so (0, -1) differ and (0, 1) do not.
     */
    public static boolean signsDiffer(double v1, double v2) {
        return (v1 < 0 && v2 >= 0) || (v2 < 0 && v1 >= 0);
    }

    /**
     * Negative values are raised by div until non-negative; div 0 returns 0.
     */
    public static long longMod(long value, int div) {
        if (div == 0) return 0;
        if (value > 0) {
            return value % div;
        } else {
            long result = value;
            while (result < 0) result += div;
            return result;
        }
    }

    public static float floatMod(float value, int div) {
        if (value >= div) return value % div;
        else {
            if (value < 0) value += (int) (-value / div + 1) * div;
            return value % div;
        }
    }

    /**
     * intMod(-7, 3): adds (7/3 + 1)*3 = 9, giving 2, then 2 % 3 = 2.
     */
    public static int intMod(int value, int div) {
        if (value >= div)
            return value % div;
        else {
            if (value < 0)
                value += (-value / div + 1) * div;
            return value % div;
        }
    }

    /**
     * roundToDecimals(3.14159, 2): rint(314.159) is 314, giving 3.14; exact halves round to even.
     */
    public static double roundToDecimals(double value, int decimals) {
        final double realPower = Math.pow(10, decimals);
        return Math.rint(value * realPower) / realPower;
    }
}
