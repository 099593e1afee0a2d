/*
 * Exponential moving average starting from zero: with alpha 0.5, smooth(10) gives 5 and then 7.5.
 */
package app.util;

public final class ExpSmoother {

    private float value;

    public ExpSmoother(float alpha) {
        this.alpha = alpha;
    }

    private final float alpha;

    public Float smooth(float value) {
        return (this.value = alpha * value + (1 - alpha) * this.value);
    }
}
