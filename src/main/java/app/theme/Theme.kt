/*
 * Builds the app's Material 3 color schemes and a composable theme that picks one of them and
 * wraps UI content in MaterialTheme. Each scheme is a private top-level value, so its ThemePalette
 * getters run once, when the file's facade class is first initialized, not on every recomposition.
 * Control enters through MapAppThemeDayNight or MapAppTheme. MapAppThemeDayNight turns a Context
 * into the dark/light flag, and MapAppTheme chooses between the platform's dynamic schemes and the
 * static light or dark scheme. The chosen ColorScheme, together with ThemePalette-independent
 * typography from ThemeTypography, is handed to MaterialTheme, which exposes it to everything
 * inside content.
 */
package app.theme

import android.content.Context
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import app.util.ThemeHelper

// surfaceTint is left at its default (the primary color) in every scheme
private val lightScheme = lightColorScheme(
  primary                         = ThemePalette.primaryLight(),
  onPrimary                       = ThemePalette.onPrimaryLight(),
  primaryContainer                = ThemePalette.primaryContainerLight(),
  onPrimaryContainer              = ThemePalette.onPrimaryContainerLight(),
  secondary                       = ThemePalette.secondaryLight(),
  onSecondary                     = ThemePalette.onSecondaryLight(),
  secondaryContainer              = ThemePalette.secondaryContainerLight(),
  onSecondaryContainer            = ThemePalette.onSecondaryContainerLight(),
  tertiary                        = ThemePalette.tertiaryLight(),
  onTertiary                      = ThemePalette.onTertiaryLight(),
  tertiaryContainer               = ThemePalette.tertiaryContainerLight(),
  onTertiaryContainer             = ThemePalette.onTertiaryContainerLight(),
  error                           = ThemePalette.errorLight(),
  onError                         = ThemePalette.onErrorLight(),
  errorContainer                  = ThemePalette.errorContainerLight(),
  onErrorContainer                = ThemePalette.onErrorContainerLight(),
  background                      = ThemePalette.backgroundLight(),
  onBackground                    = ThemePalette.onBackgroundLight(),
  surface                         = ThemePalette.surfaceLight(),
  onSurface                       = ThemePalette.onSurfaceLight(),
  surfaceVariant                  = ThemePalette.surfaceVariantLight(),
  onSurfaceVariant                = ThemePalette.onSurfaceVariantLight(),
  outline                         = ThemePalette.outlineLight(),
  outlineVariant                  = ThemePalette.outlineVariantLight(),
  scrim                           = ThemePalette.scrimLight(),
  inverseSurface                  = ThemePalette.inverseSurfaceLight(),
  inverseOnSurface                = ThemePalette.inverseOnSurfaceLight(),
  inversePrimary                  = ThemePalette.inversePrimaryLight(),
  surfaceDim                      = ThemePalette.surfaceDimLight(),
  surfaceBright                   = ThemePalette.surfaceBrightLight(),
  surfaceContainerLowest          = ThemePalette.surfaceContainerLowestLight(),
  surfaceContainerLow             = ThemePalette.surfaceContainerLowLight(),
  surfaceContainer                = ThemePalette.surfaceContainerLight(),
  surfaceContainerHigh            = ThemePalette.surfaceContainerHighLight(),
  surfaceContainerHighest         = ThemePalette.surfaceContainerHighestLight()
)

/**
 * Dark counterpart of lightScheme, mapping each Material role to the matching ThemePalette "Dark"
 * getter. MapAppTheme returns this scheme only when darkTheme is true and the dynamic branch was
 * not taken, either because dynamicColor is false or because the device is below Android 12. Any
 * role not passed here keeps darkColorScheme's own default. Adding a role therefore means adding
 * it to every scheme that should override it, or the defaults will differ between light and dark.
 */
private val darkScheme = darkColorScheme(
  primary                         = ThemePalette.primaryDark(),
  onPrimary                       = ThemePalette.onPrimaryDark(),
  primaryContainer                = ThemePalette.primaryContainerDark(),
  onPrimaryContainer              = ThemePalette.onPrimaryContainerDark(),
  secondary                       = ThemePalette.secondaryDark(),
  onSecondary                     = ThemePalette.onSecondaryDark(),
  secondaryContainer              = ThemePalette.secondaryContainerDark(),
  onSecondaryContainer            = ThemePalette.onSecondaryContainerDark(),
  tertiary                        = ThemePalette.tertiaryDark(),
  onTertiary                      = ThemePalette.onTertiaryDark(),
  tertiaryContainer               = ThemePalette.tertiaryContainerDark(),
  onTertiaryContainer             = ThemePalette.onTertiaryContainerDark(),
  error                           = ThemePalette.errorDark(),
  onError                         = ThemePalette.onErrorDark(),
  errorContainer                  = ThemePalette.errorContainerDark(),
  onErrorContainer                = ThemePalette.onErrorContainerDark(),
  background                      = ThemePalette.backgroundDark(),
  onBackground                    = ThemePalette.onBackgroundDark(),
  surface                         = ThemePalette.surfaceDark(),
  onSurface                       = ThemePalette.onSurfaceDark(),
  surfaceVariant                  = ThemePalette.surfaceVariantDark(),
  onSurfaceVariant                = ThemePalette.onSurfaceVariantDark(),
  outline                         = ThemePalette.outlineDark(),
  outlineVariant                  = ThemePalette.outlineVariantDark(),
  scrim                           = ThemePalette.scrimDark(),
  inverseSurface                  = ThemePalette.inverseSurfaceDark(),
  inverseOnSurface                = ThemePalette.inverseOnSurfaceDark(),
  inversePrimary                  = ThemePalette.inversePrimaryDark(),
  surfaceDim                      = ThemePalette.surfaceDimDark(),
  surfaceBright                   = ThemePalette.surfaceBrightDark(),
  surfaceContainerLowest          = ThemePalette.surfaceContainerLowestDark(),
  surfaceContainerLow             = ThemePalette.surfaceContainerLowDark(),
  surfaceContainer                = ThemePalette.surfaceContainerDark(),
  surfaceContainerHigh            = ThemePalette.surfaceContainerHighDark(),
  surfaceContainerHighest         = ThemePalette.surfaceContainerHighestDark()
)


private val lightSchemeMedium = lightColorScheme(
  primary                         = ThemePalette.primaryLightMediumContrast(),
  onPrimary                       = ThemePalette.onPrimaryLightMediumContrast(),
  primaryContainer                = ThemePalette.primaryContainerLightMediumContrast(),
  onPrimaryContainer              = ThemePalette.onPrimaryContainerLightMediumContrast(),
  secondary                       = ThemePalette.secondaryLightMediumContrast(),
  onSecondary                     = ThemePalette.onSecondaryLightMediumContrast(),
  secondaryContainer              = ThemePalette.secondaryContainerLightMediumContrast(),
  onSecondaryContainer            = ThemePalette.onSecondaryContainerLightMediumContrast(),
  tertiary                        = ThemePalette.tertiaryLightMediumContrast(),
  onTertiary                      = ThemePalette.onTertiaryLightMediumContrast(),
  tertiaryContainer               = ThemePalette.tertiaryContainerLightMediumContrast(),
  onTertiaryContainer             = ThemePalette.onTertiaryContainerLightMediumContrast(),
  error                           = ThemePalette.errorLightMediumContrast(),
  onError                         = ThemePalette.onErrorLightMediumContrast(),
  errorContainer                  = ThemePalette.errorContainerLightMediumContrast(),
  onErrorContainer                = ThemePalette.onErrorContainerLightMediumContrast(),
  background                      = ThemePalette.backgroundLightMediumContrast(),
  onBackground                    = ThemePalette.onBackgroundLightMediumContrast(),
  surface                         = ThemePalette.surfaceLightMediumContrast(),
  onSurface                       = ThemePalette.onSurfaceLightMediumContrast(),
  surfaceVariant                  = ThemePalette.surfaceVariantLightMediumContrast(),
  onSurfaceVariant                = ThemePalette.onSurfaceVariantLightMediumContrast(),
  outline                         = ThemePalette.outlineLightMediumContrast(),
  outlineVariant                  = ThemePalette.outlineVariantLightMediumContrast(),
  scrim                           = ThemePalette.scrimLightMediumContrast(),
  inverseSurface                  = ThemePalette.inverseSurfaceLightMediumContrast(),
  inverseOnSurface                = ThemePalette.inverseOnSurfaceLightMediumContrast(),
  inversePrimary                  = ThemePalette.inversePrimaryLightMediumContrast(),
  surfaceDim                      = ThemePalette.surfaceDimLightMediumContrast(),
  surfaceBright                   = ThemePalette.surfaceBrightLightMediumContrast(),
  surfaceContainerLowest          = ThemePalette.surfaceContainerLowestLightMediumContrast(),
  surfaceContainerLow             = ThemePalette.surfaceContainerLowLightMediumContrast(),
  surfaceContainer                = ThemePalette.surfaceContainerLightMediumContrast(),
  surfaceContainerHigh            = ThemePalette.surfaceContainerHighLightMediumContrast(),
  surfaceContainerHighest         = ThemePalette.surfaceContainerHighestLightMediumContrast()
)

private val lightSchemeHigh = lightColorScheme(
  primary                         = ThemePalette.primaryLightHighContrast(),
  onPrimary                       = ThemePalette.onPrimaryLightHighContrast(),
  primaryContainer                = ThemePalette.primaryContainerLightHighContrast(),
  onPrimaryContainer              = ThemePalette.onPrimaryContainerLightHighContrast(),
  secondary                       = ThemePalette.secondaryLightHighContrast(),
  onSecondary                     = ThemePalette.onSecondaryLightHighContrast(),
  secondaryContainer              = ThemePalette.secondaryContainerLightHighContrast(),
  onSecondaryContainer            = ThemePalette.onSecondaryContainerLightHighContrast(),
  tertiary                        = ThemePalette.tertiaryLightHighContrast(),
  onTertiary                      = ThemePalette.onTertiaryLightHighContrast(),
  tertiaryContainer               = ThemePalette.tertiaryContainerLightHighContrast(),
  onTertiaryContainer             = ThemePalette.onTertiaryContainerLightHighContrast(),
  error                           = ThemePalette.errorLightHighContrast(),
  onError                         = ThemePalette.onErrorLightHighContrast(),
  errorContainer                  = ThemePalette.errorContainerLightHighContrast(),
  onErrorContainer                = ThemePalette.onErrorContainerLightHighContrast(),
  background                      = ThemePalette.backgroundLightHighContrast(),
  onBackground                    = ThemePalette.onBackgroundLightHighContrast(),
  surface                         = ThemePalette.surfaceLightHighContrast(),
  onSurface                       = ThemePalette.onSurfaceLightHighContrast(),
  surfaceVariant                  = ThemePalette.surfaceVariantLightHighContrast(),
  onSurfaceVariant                = ThemePalette.onSurfaceVariantLightHighContrast(),
  outline                         = ThemePalette.outlineLightHighContrast(),
  outlineVariant                  = ThemePalette.outlineVariantLightHighContrast(),
  scrim                           = ThemePalette.scrimLightHighContrast(),
  inverseSurface                  = ThemePalette.inverseSurfaceLightHighContrast(),
  inverseOnSurface                = ThemePalette.inverseOnSurfaceLightHighContrast(),
  inversePrimary                  = ThemePalette.inversePrimaryLightHighContrast(),
  surfaceDim                      = ThemePalette.surfaceDimLightHighContrast(),
  surfaceBright                   = ThemePalette.surfaceBrightLightHighContrast(),
  surfaceContainerLowest          = ThemePalette.surfaceContainerLowestLightHighContrast(),
  surfaceContainerLow             = ThemePalette.surfaceContainerLowLightHighContrast(),
  surfaceContainer                = ThemePalette.surfaceContainerLightHighContrast(),
  surfaceContainerHigh            = ThemePalette.surfaceContainerHighLightHighContrast(),
  surfaceContainerHighest         = ThemePalette.surfaceContainerHighestLightHighContrast()
)


private val darkSchemeMedium = darkColorScheme(
  primary                         = ThemePalette.primaryDarkMediumContrast(),
  onPrimary                       = ThemePalette.onPrimaryDarkMediumContrast(),
  primaryContainer                = ThemePalette.primaryContainerDarkMediumContrast(),
  onPrimaryContainer              = ThemePalette.onPrimaryContainerDarkMediumContrast(),
  secondary                       = ThemePalette.secondaryDarkMediumContrast(),
  onSecondary                     = ThemePalette.onSecondaryDarkMediumContrast(),
  secondaryContainer              = ThemePalette.secondaryContainerDarkMediumContrast(),
  onSecondaryContainer            = ThemePalette.onSecondaryContainerDarkMediumContrast(),
  tertiary                        = ThemePalette.tertiaryDarkMediumContrast(),
  onTertiary                      = ThemePalette.onTertiaryDarkMediumContrast(),
  tertiaryContainer               = ThemePalette.tertiaryContainerDarkMediumContrast(),
  onTertiaryContainer             = ThemePalette.onTertiaryContainerDarkMediumContrast(),
  error                           = ThemePalette.errorDarkMediumContrast(),
  onError                         = ThemePalette.onErrorDarkMediumContrast(),
  errorContainer                  = ThemePalette.errorContainerDarkMediumContrast(),
  onErrorContainer                = ThemePalette.onErrorContainerDarkMediumContrast(),
  background                      = ThemePalette.backgroundDarkMediumContrast(),
  onBackground                    = ThemePalette.onBackgroundDarkMediumContrast(),
  surface                         = ThemePalette.surfaceDarkMediumContrast(),
  onSurface                       = ThemePalette.onSurfaceDarkMediumContrast(),
  surfaceVariant                  = ThemePalette.surfaceVariantDarkMediumContrast(),
  onSurfaceVariant                = ThemePalette.onSurfaceVariantDarkMediumContrast(),
  outline                         = ThemePalette.outlineDarkMediumContrast(),
  outlineVariant                  = ThemePalette.outlineVariantDarkMediumContrast(),
  scrim                           = ThemePalette.scrimDarkMediumContrast(),
  inverseSurface                  = ThemePalette.inverseSurfaceDarkMediumContrast(),
  inverseOnSurface                = ThemePalette.inverseOnSurfaceDarkMediumContrast(),
  inversePrimary                  = ThemePalette.inversePrimaryDarkMediumContrast(),
  surfaceDim                      = ThemePalette.surfaceDimDarkMediumContrast(),
  surfaceBright                   = ThemePalette.surfaceBrightDarkMediumContrast(),
  surfaceContainerLowest          = ThemePalette.surfaceContainerLowestDarkMediumContrast(),
  surfaceContainerLow             = ThemePalette.surfaceContainerLowDarkMediumContrast(),
  surfaceContainer                = ThemePalette.surfaceContainerDarkMediumContrast(),
  surfaceContainerHigh            = ThemePalette.surfaceContainerHighDarkMediumContrast(),
  surfaceContainerHighest         = ThemePalette.surfaceContainerHighestDarkMediumContrast()
)

private val darkSchemeHigh = darkColorScheme(
  primary                         = ThemePalette.primaryDarkHighContrast(),
  onPrimary                       = ThemePalette.onPrimaryDarkHighContrast(),
  primaryContainer                = ThemePalette.primaryContainerDarkHighContrast(),
  onPrimaryContainer              = ThemePalette.onPrimaryContainerDarkHighContrast(),
  secondary                       = ThemePalette.secondaryDarkHighContrast(),
  onSecondary                     = ThemePalette.onSecondaryDarkHighContrast(),
  secondaryContainer              = ThemePalette.secondaryContainerDarkHighContrast(),
  onSecondaryContainer            = ThemePalette.onSecondaryContainerDarkHighContrast(),
  tertiary                        = ThemePalette.tertiaryDarkHighContrast(),
  onTertiary                      = ThemePalette.onTertiaryDarkHighContrast(),
  tertiaryContainer               = ThemePalette.tertiaryContainerDarkHighContrast(),
  onTertiaryContainer             = ThemePalette.onTertiaryContainerDarkHighContrast(),
  error                           = ThemePalette.errorDarkHighContrast(),
  onError                         = ThemePalette.onErrorDarkHighContrast(),
  errorContainer                  = ThemePalette.errorContainerDarkHighContrast(),
  onErrorContainer                = ThemePalette.onErrorContainerDarkHighContrast(),
  background                      = ThemePalette.backgroundDarkHighContrast(),
  onBackground                    = ThemePalette.onBackgroundDarkHighContrast(),
  surface                         = ThemePalette.surfaceDarkHighContrast(),
  onSurface                       = ThemePalette.onSurfaceDarkHighContrast(),
  surfaceVariant                  = ThemePalette.surfaceVariantDarkHighContrast(),
  onSurfaceVariant                = ThemePalette.onSurfaceVariantDarkHighContrast(),
  outline                         = ThemePalette.outlineDarkHighContrast(),
  outlineVariant                  = ThemePalette.outlineVariantDarkHighContrast(),
  scrim                           = ThemePalette.scrimDarkHighContrast(),
  inverseSurface                  = ThemePalette.inverseSurfaceDarkHighContrast(),
  inverseOnSurface                = ThemePalette.inverseOnSurfaceDarkHighContrast(),
  inversePrimary                  = ThemePalette.inversePrimaryDarkHighContrast(),
  surfaceDim                      = ThemePalette.surfaceDimDarkHighContrast(),
  surfaceBright                   = ThemePalette.surfaceBrightDarkHighContrast(),
  surfaceContainerLowest          = ThemePalette.surfaceContainerLowestDarkHighContrast(),
  surfaceContainerLow             = ThemePalette.surfaceContainerLowDarkHighContrast(),
  surfaceContainer                = ThemePalette.surfaceContainerDarkHighContrast(),
  surfaceContainerHigh            = ThemePalette.surfaceContainerHighDarkHighContrast(),
  surfaceContainerHighest         = ThemePalette.surfaceContainerHighestDarkHighContrast()
)


private val unspecifiedColorFamily = ColorFamily(
  Color.Unspecified, Color.Unspecified, Color.Unspecified, Color.Unspecified
)


/**
 * Chooses a ColorScheme from the darkTheme and dynamicColor flags plus the running SDK level, then
 * supplies it with the app typography to MaterialTheme around content. The default for darkTheme
 * is read from the current configuration during composition, so callers that omit it follow the
 * system setting. Because the selection is a plain expression in the composable body, it is
 * recomputed on each recomposition of this function. The static schemes themselves are shared
 * objects and are not rebuilt.
 */
@Composable
fun MapAppTheme(
  darkTheme: Boolean = isSystemInDarkTheme(),
  // Dynamic color is available on Android 12+
  dynamicColor: Boolean = true,
  content: @Composable () -> Unit
) {
  // The branches are tested in order, so the SDK-gated dynamic branch wins over darkTheme. For
  // example, with dynamicColor=true, SDK 33 and darkTheme=true, the result is
  // dynamicDarkColorScheme. With the same flags on SDK 30, the first condition fails and the
  // result is darkScheme. With dynamicColor=false on any SDK and darkTheme=false, the result is
  // lightScheme.
  val colorScheme = when {
    // Build.VERSION_CODES.S is API 31 (Android 12), the level at which the dynamic scheme
    // functions exist. This check must stay in the same condition as the calls below, or older
    // devices would reach APIs they do not have. Both parts must hold: dynamicColor=true on API 30
    // still falls through to the static schemes.
    dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
      // LocalContext.current can only be read inside composition, which is why it is fetched here
      // rather than at file level like the static schemes. It is only read on the dynamic path.
      val context = LocalContext.current
      // Here darkTheme only selects between the two platform-generated schemes. The static
      // darkScheme and lightScheme, and their ThemePalette values, play no part on this path.
      // Changing a palette color therefore has no visible effect on Android 12+ devices while
      // dynamicColor is true.
      if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    }

    // This branch is reached when dynamic color is off or unavailable. It returns the prebuilt
    // shared instance, so every caller on this path gets the same ColorScheme object.
    darkTheme -> darkScheme
    else -> lightScheme
  }

  // Only colorScheme and typography are overridden. Shapes stay at MaterialTheme's defaults.
  // ThemeTypography.typography() is called on every composition of this function, not cached here.
  // Content composed inside reads these values through MaterialTheme.colorScheme and
  // MaterialTheme.typography.
  MaterialTheme(
    colorScheme = colorScheme, typography = ThemeTypography.typography(),
    content = content
  )
}

/**
 * A variant of MapAppTheme that replaces the system-dark default with the answer from
 * ThemeHelper.isNightMode for the given Context. It forwards dynamicColor and content unchanged,
 * so the dynamic-color rules and SDK check in MapAppTheme apply as-is. Dynamic color on Android
 * 12+ still overrides the static schemes, and the night-mode answer then only picks dynamic dark
 * versus dynamic light.
 */
@Composable
fun MapAppThemeDayNight(
  ctx: Context,
  dynamicColor: Boolean = true,
  content: @Composable () -> Unit
) {
  // The arguments are positional and must line up with MapAppTheme's order of darkTheme, then
  // dynamicColor, then content. Both of the first two are Boolean, so reordering MapAppTheme's
  // parameters would still compile but silently swap night mode and dynamic color.
  // applicationContext is passed rather than ctx itself, so the lookup uses the application-level
  // context regardless of which Context the caller supplied.
  MapAppTheme(
    ThemeHelper.isNightMode(ctx.applicationContext), dynamicColor, content
  )
}
