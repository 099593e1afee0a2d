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
import app.theme.ThemePalette as PaletteColors

// surfaceTint is left at its default (the primary color) in every scheme
private val lightScheme = lightColorScheme(
  primary                         = PaletteColors.primaryLight(),
  onPrimary                       = PaletteColors.onPrimaryLight(),
  primaryContainer                = PaletteColors.primaryContainerLight(),
  onPrimaryContainer              = PaletteColors.onPrimaryContainerLight(),
  secondary                       = PaletteColors.secondaryLight(),
  onSecondary                     = PaletteColors.onSecondaryLight(),
  secondaryContainer              = PaletteColors.secondaryContainerLight(),
  onSecondaryContainer            = PaletteColors.onSecondaryContainerLight(),
  tertiary                        = PaletteColors.tertiaryLight(),
  onTertiary                      = PaletteColors.onTertiaryLight(),
  tertiaryContainer               = PaletteColors.tertiaryContainerLight(),
  onTertiaryContainer             = PaletteColors.onTertiaryContainerLight(),
  error                           = PaletteColors.errorLight(),
  onError                         = PaletteColors.onErrorLight(),
  errorContainer                  = PaletteColors.errorContainerLight(),
  onErrorContainer                = PaletteColors.onErrorContainerLight(),
  background                      = PaletteColors.backgroundLight(),
  onBackground                    = PaletteColors.onBackgroundLight(),
  surface                         = PaletteColors.surfaceLight(),
  onSurface                       = PaletteColors.onSurfaceLight(),
  surfaceVariant                  = PaletteColors.surfaceVariantLight(),
  onSurfaceVariant                = PaletteColors.onSurfaceVariantLight(),
  outline                         = PaletteColors.outlineLight(),
  outlineVariant                  = PaletteColors.outlineVariantLight(),
  scrim                           = PaletteColors.scrimLight(),
  inverseSurface                  = PaletteColors.inverseSurfaceLight(),
  inverseOnSurface                = PaletteColors.inverseOnSurfaceLight(),
  inversePrimary                  = PaletteColors.inversePrimaryLight(),
  surfaceDim                      = PaletteColors.surfaceDimLight(),
  surfaceBright                   = PaletteColors.surfaceBrightLight(),
  surfaceContainerLowest          = PaletteColors.surfaceContainerLowestLight(),
  surfaceContainerLow             = PaletteColors.surfaceContainerLowLight(),
  surfaceContainer                = PaletteColors.surfaceContainerLight(),
  surfaceContainerHigh            = PaletteColors.surfaceContainerHighLight(),
  surfaceContainerHighest         = PaletteColors.surfaceContainerHighestLight()
)

private val darkScheme = darkColorScheme(
  primary                         = PaletteColors.primaryDark(),
  onPrimary                       = PaletteColors.onPrimaryDark(),
  primaryContainer                = PaletteColors.primaryContainerDark(),
  onPrimaryContainer              = PaletteColors.onPrimaryContainerDark(),
  secondary                       = PaletteColors.secondaryDark(),
  onSecondary                     = PaletteColors.onSecondaryDark(),
  secondaryContainer              = PaletteColors.secondaryContainerDark(),
  onSecondaryContainer            = PaletteColors.onSecondaryContainerDark(),
  tertiary                        = PaletteColors.tertiaryDark(),
  onTertiary                      = PaletteColors.onTertiaryDark(),
  tertiaryContainer               = PaletteColors.tertiaryContainerDark(),
  onTertiaryContainer             = PaletteColors.onTertiaryContainerDark(),
  error                           = PaletteColors.errorDark(),
  onError                         = PaletteColors.onErrorDark(),
  errorContainer                  = PaletteColors.errorContainerDark(),
  onErrorContainer                = PaletteColors.onErrorContainerDark(),
  background                      = PaletteColors.backgroundDark(),
  onBackground                    = PaletteColors.onBackgroundDark(),
  surface                         = PaletteColors.surfaceDark(),
  onSurface                       = PaletteColors.onSurfaceDark(),
  surfaceVariant                  = PaletteColors.surfaceVariantDark(),
  onSurfaceVariant                = PaletteColors.onSurfaceVariantDark(),
  outline                         = PaletteColors.outlineDark(),
  outlineVariant                  = PaletteColors.outlineVariantDark(),
  scrim                           = PaletteColors.scrimDark(),
  inverseSurface                  = PaletteColors.inverseSurfaceDark(),
  inverseOnSurface                = PaletteColors.inverseOnSurfaceDark(),
  inversePrimary                  = PaletteColors.inversePrimaryDark(),
  surfaceDim                      = PaletteColors.surfaceDimDark(),
  surfaceBright                   = PaletteColors.surfaceBrightDark(),
  surfaceContainerLowest          = PaletteColors.surfaceContainerLowestDark(),
  surfaceContainerLow             = PaletteColors.surfaceContainerLowDark(),
  surfaceContainer                = PaletteColors.surfaceContainerDark(),
  surfaceContainerHigh            = PaletteColors.surfaceContainerHighDark(),
  surfaceContainerHighest         = PaletteColors.surfaceContainerHighestDark()
)


private val lightSchemeMedium = lightColorScheme(
  primary                         = PaletteColors.primaryLightMediumContrast(),
  onPrimary                       = PaletteColors.onPrimaryLightMediumContrast(),
  primaryContainer                = PaletteColors.primaryContainerLightMediumContrast(),
  onPrimaryContainer              = PaletteColors.onPrimaryContainerLightMediumContrast(),
  secondary                       = PaletteColors.secondaryLightMediumContrast(),
  onSecondary                     = PaletteColors.onSecondaryLightMediumContrast(),
  secondaryContainer              = PaletteColors.secondaryContainerLightMediumContrast(),
  onSecondaryContainer            = PaletteColors.onSecondaryContainerLightMediumContrast(),
  tertiary                        = PaletteColors.tertiaryLightMediumContrast(),
  onTertiary                      = PaletteColors.onTertiaryLightMediumContrast(),
  tertiaryContainer               = PaletteColors.tertiaryContainerLightMediumContrast(),
  onTertiaryContainer             = PaletteColors.onTertiaryContainerLightMediumContrast(),
  error                           = PaletteColors.errorLightMediumContrast(),
  onError                         = PaletteColors.onErrorLightMediumContrast(),
  errorContainer                  = PaletteColors.errorContainerLightMediumContrast(),
  onErrorContainer                = PaletteColors.onErrorContainerLightMediumContrast(),
  background                      = PaletteColors.backgroundLightMediumContrast(),
  onBackground                    = PaletteColors.onBackgroundLightMediumContrast(),
  surface                         = PaletteColors.surfaceLightMediumContrast(),
  onSurface                       = PaletteColors.onSurfaceLightMediumContrast(),
  surfaceVariant                  = PaletteColors.surfaceVariantLightMediumContrast(),
  onSurfaceVariant                = PaletteColors.onSurfaceVariantLightMediumContrast(),
  outline                         = PaletteColors.outlineLightMediumContrast(),
  outlineVariant                  = PaletteColors.outlineVariantLightMediumContrast(),
  scrim                           = PaletteColors.scrimLightMediumContrast(),
  inverseSurface                  = PaletteColors.inverseSurfaceLightMediumContrast(),
  inverseOnSurface                = PaletteColors.inverseOnSurfaceLightMediumContrast(),
  inversePrimary                  = PaletteColors.inversePrimaryLightMediumContrast(),
  surfaceDim                      = PaletteColors.surfaceDimLightMediumContrast(),
  surfaceBright                   = PaletteColors.surfaceBrightLightMediumContrast(),
  surfaceContainerLowest          = PaletteColors.surfaceContainerLowestLightMediumContrast(),
  surfaceContainerLow             = PaletteColors.surfaceContainerLowLightMediumContrast(),
  surfaceContainer                = PaletteColors.surfaceContainerLightMediumContrast(),
  surfaceContainerHigh            = PaletteColors.surfaceContainerHighLightMediumContrast(),
  surfaceContainerHighest         = PaletteColors.surfaceContainerHighestLightMediumContrast()
)

private val lightSchemeHigh = lightColorScheme(
  primary                         = PaletteColors.primaryLightHighContrast(),
  onPrimary                       = PaletteColors.onPrimaryLightHighContrast(),
  primaryContainer                = PaletteColors.primaryContainerLightHighContrast(),
  onPrimaryContainer              = PaletteColors.onPrimaryContainerLightHighContrast(),
  secondary                       = PaletteColors.secondaryLightHighContrast(),
  onSecondary                     = PaletteColors.onSecondaryLightHighContrast(),
  secondaryContainer              = PaletteColors.secondaryContainerLightHighContrast(),
  onSecondaryContainer            = PaletteColors.onSecondaryContainerLightHighContrast(),
  tertiary                        = PaletteColors.tertiaryLightHighContrast(),
  onTertiary                      = PaletteColors.onTertiaryLightHighContrast(),
  tertiaryContainer               = PaletteColors.tertiaryContainerLightHighContrast(),
  onTertiaryContainer             = PaletteColors.onTertiaryContainerLightHighContrast(),
  error                           = PaletteColors.errorLightHighContrast(),
  onError                         = PaletteColors.onErrorLightHighContrast(),
  errorContainer                  = PaletteColors.errorContainerLightHighContrast(),
  onErrorContainer                = PaletteColors.onErrorContainerLightHighContrast(),
  background                      = PaletteColors.backgroundLightHighContrast(),
  onBackground                    = PaletteColors.onBackgroundLightHighContrast(),
  surface                         = PaletteColors.surfaceLightHighContrast(),
  onSurface                       = PaletteColors.onSurfaceLightHighContrast(),
  surfaceVariant                  = PaletteColors.surfaceVariantLightHighContrast(),
  onSurfaceVariant                = PaletteColors.onSurfaceVariantLightHighContrast(),
  outline                         = PaletteColors.outlineLightHighContrast(),
  outlineVariant                  = PaletteColors.outlineVariantLightHighContrast(),
  scrim                           = PaletteColors.scrimLightHighContrast(),
  inverseSurface                  = PaletteColors.inverseSurfaceLightHighContrast(),
  inverseOnSurface                = PaletteColors.inverseOnSurfaceLightHighContrast(),
  inversePrimary                  = PaletteColors.inversePrimaryLightHighContrast(),
  surfaceDim                      = PaletteColors.surfaceDimLightHighContrast(),
  surfaceBright                   = PaletteColors.surfaceBrightLightHighContrast(),
  surfaceContainerLowest          = PaletteColors.surfaceContainerLowestLightHighContrast(),
  surfaceContainerLow             = PaletteColors.surfaceContainerLowLightHighContrast(),
  surfaceContainer                = PaletteColors.surfaceContainerLightHighContrast(),
  surfaceContainerHigh            = PaletteColors.surfaceContainerHighLightHighContrast(),
  surfaceContainerHighest         = PaletteColors.surfaceContainerHighestLightHighContrast()
)


private val darkSchemeMedium = darkColorScheme(
  primary                         = PaletteColors.primaryDarkMediumContrast(),
  onPrimary                       = PaletteColors.onPrimaryDarkMediumContrast(),
  primaryContainer                = PaletteColors.primaryContainerDarkMediumContrast(),
  onPrimaryContainer              = PaletteColors.onPrimaryContainerDarkMediumContrast(),
  secondary                       = PaletteColors.secondaryDarkMediumContrast(),
  onSecondary                     = PaletteColors.onSecondaryDarkMediumContrast(),
  secondaryContainer              = PaletteColors.secondaryContainerDarkMediumContrast(),
  onSecondaryContainer            = PaletteColors.onSecondaryContainerDarkMediumContrast(),
  tertiary                        = PaletteColors.tertiaryDarkMediumContrast(),
  onTertiary                      = PaletteColors.onTertiaryDarkMediumContrast(),
  tertiaryContainer               = PaletteColors.tertiaryContainerDarkMediumContrast(),
  onTertiaryContainer             = PaletteColors.onTertiaryContainerDarkMediumContrast(),
  error                           = PaletteColors.errorDarkMediumContrast(),
  onError                         = PaletteColors.onErrorDarkMediumContrast(),
  errorContainer                  = PaletteColors.errorContainerDarkMediumContrast(),
  onErrorContainer                = PaletteColors.onErrorContainerDarkMediumContrast(),
  background                      = PaletteColors.backgroundDarkMediumContrast(),
  onBackground                    = PaletteColors.onBackgroundDarkMediumContrast(),
  surface                         = PaletteColors.surfaceDarkMediumContrast(),
  onSurface                       = PaletteColors.onSurfaceDarkMediumContrast(),
  surfaceVariant                  = PaletteColors.surfaceVariantDarkMediumContrast(),
  onSurfaceVariant                = PaletteColors.onSurfaceVariantDarkMediumContrast(),
  outline                         = PaletteColors.outlineDarkMediumContrast(),
  outlineVariant                  = PaletteColors.outlineVariantDarkMediumContrast(),
  scrim                           = PaletteColors.scrimDarkMediumContrast(),
  inverseSurface                  = PaletteColors.inverseSurfaceDarkMediumContrast(),
  inverseOnSurface                = PaletteColors.inverseOnSurfaceDarkMediumContrast(),
  inversePrimary                  = PaletteColors.inversePrimaryDarkMediumContrast(),
  surfaceDim                      = PaletteColors.surfaceDimDarkMediumContrast(),
  surfaceBright                   = PaletteColors.surfaceBrightDarkMediumContrast(),
  surfaceContainerLowest          = PaletteColors.surfaceContainerLowestDarkMediumContrast(),
  surfaceContainerLow             = PaletteColors.surfaceContainerLowDarkMediumContrast(),
  surfaceContainer                = PaletteColors.surfaceContainerDarkMediumContrast(),
  surfaceContainerHigh            = PaletteColors.surfaceContainerHighDarkMediumContrast(),
  surfaceContainerHighest         = PaletteColors.surfaceContainerHighestDarkMediumContrast()
)

private val darkSchemeHigh = darkColorScheme(
  primary                         = PaletteColors.primaryDarkHighContrast(),
  onPrimary                       = PaletteColors.onPrimaryDarkHighContrast(),
  primaryContainer                = PaletteColors.primaryContainerDarkHighContrast(),
  onPrimaryContainer              = PaletteColors.onPrimaryContainerDarkHighContrast(),
  secondary                       = PaletteColors.secondaryDarkHighContrast(),
  onSecondary                     = PaletteColors.onSecondaryDarkHighContrast(),
  secondaryContainer              = PaletteColors.secondaryContainerDarkHighContrast(),
  onSecondaryContainer            = PaletteColors.onSecondaryContainerDarkHighContrast(),
  tertiary                        = PaletteColors.tertiaryDarkHighContrast(),
  onTertiary                      = PaletteColors.onTertiaryDarkHighContrast(),
  tertiaryContainer               = PaletteColors.tertiaryContainerDarkHighContrast(),
  onTertiaryContainer             = PaletteColors.onTertiaryContainerDarkHighContrast(),
  error                           = PaletteColors.errorDarkHighContrast(),
  onError                         = PaletteColors.onErrorDarkHighContrast(),
  errorContainer                  = PaletteColors.errorContainerDarkHighContrast(),
  onErrorContainer                = PaletteColors.onErrorContainerDarkHighContrast(),
  background                      = PaletteColors.backgroundDarkHighContrast(),
  onBackground                    = PaletteColors.onBackgroundDarkHighContrast(),
  surface                         = PaletteColors.surfaceDarkHighContrast(),
  onSurface                       = PaletteColors.onSurfaceDarkHighContrast(),
  surfaceVariant                  = PaletteColors.surfaceVariantDarkHighContrast(),
  onSurfaceVariant                = PaletteColors.onSurfaceVariantDarkHighContrast(),
  outline                         = PaletteColors.outlineDarkHighContrast(),
  outlineVariant                  = PaletteColors.outlineVariantDarkHighContrast(),
  scrim                           = PaletteColors.scrimDarkHighContrast(),
  inverseSurface                  = PaletteColors.inverseSurfaceDarkHighContrast(),
  inverseOnSurface                = PaletteColors.inverseOnSurfaceDarkHighContrast(),
  inversePrimary                  = PaletteColors.inversePrimaryDarkHighContrast(),
  surfaceDim                      = PaletteColors.surfaceDimDarkHighContrast(),
  surfaceBright                   = PaletteColors.surfaceBrightDarkHighContrast(),
  surfaceContainerLowest          = PaletteColors.surfaceContainerLowestDarkHighContrast(),
  surfaceContainerLow             = PaletteColors.surfaceContainerLowDarkHighContrast(),
  surfaceContainer                = PaletteColors.surfaceContainerDarkHighContrast(),
  surfaceContainerHigh            = PaletteColors.surfaceContainerHighDarkHighContrast(),
  surfaceContainerHighest         = PaletteColors.surfaceContainerHighestDarkHighContrast()
)


private val unspecifiedColorFamily = ColorFamily(
  Color.Unspecified, Color.Unspecified, Color.Unspecified, Color.Unspecified
)


@Composable
fun MapAppTheme(
  darkTheme: Boolean = isSystemInDarkTheme(),
  // Dynamic color is available on Android 12+
  dynamicColor: Boolean = true,
  content: @Composable () -> Unit
) {
  val colorScheme = when {
    dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
      val context = LocalContext.current
      if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    }

    darkTheme -> darkScheme
    else -> lightScheme
  }

  MaterialTheme(
    colorScheme = colorScheme, typography = ThemeTypography.typography(),
    content = content
  )
}

@Composable
fun MapAppThemeDayNight(
  ctx: Context,
  dynamicColor: Boolean = true,
  content: @Composable () -> Unit
) {
  MapAppTheme(
    ThemeHelper.isNightMode(ctx.applicationContext), dynamicColor, content
  )
}
