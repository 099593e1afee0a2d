package app.theme;

import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.ColorKt;

/* ===== App Theme Colors (Android) ===== */
/**
 * Shared app theme colors.
 */
public final class ThemeColors {
    /**
     * This is the only instance: the private constructor stops other code creating more, so all
     * callers share INSTANCE.
     */
    public static final ThemeColors INSTANCE = new ThemeColors();

    /**
     * Light gray when the flag is set, dark gray otherwise.
     */
    public final long pickBackground(boolean isDarkTheme) {
        return ColorKt.Color(isDarkTheme ? 0xFFEEEEEEL : 0xFF222222L);
    }

    private ThemeColors() {
    }

    private static final long whiteColor = ColorKt.Color(0xFFFFFFFFL);
    private static final long accentColor = ColorKt.Color(0xFFB9EC00L);
    private static final long highlightColor = ColorKt.Color(0xFFFFC800L);
}
