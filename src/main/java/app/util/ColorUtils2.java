/*
 * Computes the complementary colour of an Android ARGB int. It converts the RGB channels to HSV,
 * rotates the hue by 180 degrees and converts back to RGB. The HSV form uses hue in degrees 0 to
 * 360, with saturation and value rounded to 0 to 100. The RGB form uses 0 to 255 per channel. The
 * alpha is supplied separately rather than taken from the input colour.
 */
package app.util;

import android.graphics.Color;

public final class ColorUtils2 {

    public static final ColorUtils2 INSTANCE = new ColorUtils2();

    private ColorUtils2() {
    }

    private final static class Hsv {

        private float hue;
        private float saturation;
        private float value;
    }

    private final static class Rgb {

        private int red;
        private int green;
        private int blue;
    }

    /**
     * Wraps into [0, 360): 300 plus 180 gives 480, which becomes 120.
     */
    private final float normalizeHue(float hue, float delta) {
        hue += delta;
        while (hue >= 360.0) hue -= 360;
        while (hue < 0.0) hue += 360;
        return hue;
    }

    /**
     * Mutates the passed Hsv in place: hue is divided into 60-degree sectors, saturation becomes a
     * fraction and value is scaled to 0 to 255, so the object must not be reused afterwards.
     */
    private final Rgb hsvToRgb(Hsv hsv) {
        final Rgb rgb = new Rgb();

        if (hsv.saturation == 0) {
            // Grey has no hue; value 100 maps to round(255.0), which is 255 on all three channels.
            rgb.red = rgb.green = rgb.blue = (int) Math.round(hsv.value * 2.55);
        } else {
            hsv.hue /= 60;
            hsv.saturation /= 100;
            hsv.value = Math.round(hsv.value * 2.55f);
            // normalizeHue keeps hue below 360, so the sector is 0 to 5 and the default branch
            // handles sector 5.
            int i = (int) Math.floor(hsv.hue);
            double f = hsv.hue - i;
            int p = Math.round(hsv.value * (1 - hsv.saturation));
            int q = (int) Math.round(hsv.value * (1 - hsv.saturation * f));
            int t = (int) Math.round(hsv.value * (1 - hsv.saturation * (1 - f)));

            switch (i) {
                case 0:
                    rgb.red = (int) hsv.value;
                    rgb.green = t;
                    rgb.blue = p;
                    break;
                case 1:
                    rgb.red = q;
                    rgb.green = (int) hsv.value;
                    rgb.blue = p;
                    break;
                case 2:
                    rgb.red = p;
                    rgb.green = (int) hsv.value;
                    rgb.blue = t;
                    break;
                case 3:
                    rgb.red = p;
                    rgb.green = q;
                    rgb.blue = (int) hsv.value;
                    break;
                case 4:
                    rgb.red = t;
                    rgb.green = p;
                    rgb.blue = (int) hsv.value;
                    break;
                default:
                    rgb.red = (int) hsv.value;
                    rgb.green = p;
                    rgb.blue = q;
                    break;
            }
        }
        return rgb;
    }

    /**
     * Red (255,0,0) gives max 255, min 0, saturation 100, hue 60*(0-0)/255 = 0, and value
     * 255*100/255 = 100.
     */
    private final Hsv rgbToHsv(int red, int green, int blue) {
        final Hsv hsv = new Hsv();

        int max = Math.max(Math.max(red, green), blue), min = Math.min(Math.min(red, green), blue);

        hsv.saturation = max == 0 ? 0 : 100 * (float) (max - min) / max;

        if (hsv.saturation == 0)
            hsv.hue = 0;
        else {
            float upDividend = max - min;
            if (red == max) hsv.hue = 60 * (green - blue) / upDividend;
            else if (green == max) hsv.hue = 120 + 60 * (blue - red) / upDividend;
            else if (blue == max) hsv.hue = 240 + 60 * (red - green) / upDividend;
        }

        // A negative hue occurs when red is max and blue exceeds green: (255,0,128) gives about
        // -30.1, which becomes about 329.9.
        if (hsv.hue < 0) hsv.hue += 360;

        hsv.value = Math.round(max * 100 / 255);
        hsv.hue = Math.round(hsv.hue);
        hsv.saturation = Math.round(hsv.saturation);

        return hsv;
    }

    /**
     * Red (255,0,0) rotates to hue 180, sector 3, f 0: p = 0, q = 255 and blue = 255, giving cyan
     * (0,255,255).
     */
    private final Rgb complementRgb(int red, int green, int blue) {
        final Hsv hsv = rgbToHsv(red, green, blue);
        hsv.hue = normalizeHue(hsv.hue, 180.0f);
        return hsvToRgb(hsv);
    }

    public static int complementaryColor(int color) {
        return complementaryColor(color, 255);
    }

    public static int complementaryColor(int color, int alpha) {
        // Only the RGB channels of color are used; the result takes the given alpha.
        final Rgb complemented = INSTANCE.complementRgb(Color.red(color), Color.green(color), Color.blue(color));
        return Color.argb(alpha, complemented.red, complemented.green, complemented.blue);
    }

    // Default-argument variant: bit 2 of the mask replaces alpha by 255
    public static int complementaryColor$default(ColorUtils2 colorUtils2, int color, int alpha, int mask, Object unused) {
        if ((mask & 2) != 0) {
            alpha = 255;
        }
        return colorUtils2.complementaryColor(color, alpha);
    }
}
