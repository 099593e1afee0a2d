/*
 * Holds display settings for rendering: a color, a render mode, and a display size derived from a
 * shared density times a per-instance scale, rounded to a step, with the tile size following as a
 * fixed fraction of that size. Density is static and shared across instances; setFixedSize
 * replaces the derived size, and both paths recompute the tile size. equals and hashCode use the
 * same eight instance fields.
 */
package app.render;

import com.miberen.mapapp.BaseModel;

import graphics.RenderMode;

import com.miberen.mapapp.model.TrackInfo;

public class DisplayConfig extends BaseModel {

    private static float density = 1.0f;
    private static float baseDensity = 1.0f;

    public static float minScale = 1.0f;
    public static float maxScale = 1.0f;
    public static float defaultScale = 1.0f;

    private int color = 0xffeeeeee;

    private RenderMode mode = RenderMode.NONE;

    /**
     * Starts consistent with the default size: 256 times 0.7 is 179.2, truncated to 179.
     */
    private int tileSize = 179;
    private float tileRatio = 0.7f;

    private int fixedSize;
    private int size = 256;
    private int step = 64;

    /**
     * Field initializers run before the constructor body, so scale is already 1 when updateSize
     * first runs.
     */
    private float scale = baseDensity;

    public DisplayConfig() {
        updateSize();
    }

    /**
     * Changes only the shared value; existing instances keep their size until updateSize runs
     * again through setFixedSize.
     */
    public static synchronized void setDensity(float density) {
        DisplayConfig.density = density;
    }

    // derive the tile size from the display size
    private void updateTileSize() {
        // The cast truncates, e.g. size 512 times 0.7 is 358.4, giving a tile size of 358.
        tileSize = (int) (size * tileRatio);
    }

    // update the final display size
    private void updateSize() {
        if (fixedSize == 0) {
            // Rounds to the nearest multiple of step, never below one step: density 2 and scale 1
            // give 512/64 = 8, so size 512; density 0.1 gives 0.4, which rounds to 0, so Math.max
            // lifts it to 64.
            size = Math.max(step, Math.round(256.0f * density * scale / step) * step);
        } else {
            // A nonzero fixed size wins over density and scale; setting it back to 0 restores the
            // derived size.
            size = fixedSize;
        }
        updateTileSize();
    }

    public synchronized int getColor() {
        return color;
    }

    public int getTileSize() {
        return tileSize;
    }

    public synchronized float getDensityScale() {
        return density * scale;
    }

    public synchronized TrackInfo getProvider() {
        return null;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (!(that instanceof DisplayConfig)) return false;
        DisplayConfig o = (DisplayConfig) that;
        if (this.color != o.color) return false;
        if (this.mode != o.mode) return false;
        if (this.fixedSize != o.fixedSize) return false;
        if (this.tileSize != o.tileSize) return false;
        // Comparing raw bits makes NaN equal to NaN and keeps 0.0 and -0.0 apart, in line with
        // hashCode.
        if (Float.floatToIntBits(this.tileRatio) != Float.floatToIntBits(o.tileRatio)) return false;
        if (this.size != o.size) return false;
        if (this.step != o.step) return false;
        if (Float.floatToIntBits(this.scale) != Float.floatToIntBits(o.scale)) return false;
        return true;
    }


    /**
     * Recomputing immediately keeps size and tileSize in step with fixedSize, so equals and
     * hashCode see consistent values.
     */
    public void setFixedSize(int sz) {
        fixedSize = sz;
        updateSize();
    }

    @Override
    public int hashCode() {
        // Folds each field with a multiplier of 31 in the order equals checks them, so equal
        // configs always hash alike.
        return (((((((color + 31) * 31 + mode.hashCode()) * 31 + fixedSize) * 31
                + tileSize) * 31 + Float.floatToIntBits(tileRatio)) * 31
                + size) * 31 + step) * 31 + Float.floatToIntBits(scale);
    }
}
