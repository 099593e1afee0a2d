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
  primary                         = Color(PaletteColors.getColor1().toULong()),
  onPrimary                       = Color(PaletteColors.getColor2().toULong()),
  primaryContainer                = Color(PaletteColors.getColor3().toULong()),
  onPrimaryContainer              = Color(PaletteColors.getColor4().toULong()),
  secondary                       = Color(PaletteColors.getColor5().toULong()),
  onSecondary                     = Color(PaletteColors.getColor6().toULong()),
  secondaryContainer              = Color(PaletteColors.getColor7().toULong()),
  onSecondaryContainer            = Color(PaletteColors.getColor8().toULong()),
  tertiary                        = Color(PaletteColors.getColor9().toULong()),
  onTertiary                      = Color(PaletteColors.getColor10().toULong()),
  tertiaryContainer               = Color(PaletteColors.getColor11().toULong()),
  onTertiaryContainer             = Color(PaletteColors.getColor12().toULong()),
  error                           = Color(PaletteColors.getColor13().toULong()),
  onError                         = Color(PaletteColors.getColor14().toULong()),
  errorContainer                  = Color(PaletteColors.getColor15().toULong()),
  onErrorContainer                = Color(PaletteColors.getColor16().toULong()),
  background                      = Color(PaletteColors.getColor17().toULong()),
  onBackground                    = Color(PaletteColors.getColor18().toULong()),
  surface                         = Color(PaletteColors.getColor19().toULong()),
  onSurface                       = Color(PaletteColors.getColor20().toULong()),
  surfaceVariant                  = Color(PaletteColors.getColor21().toULong()),
  onSurfaceVariant                = Color(PaletteColors.getColor22().toULong()),
  outline                         = Color(PaletteColors.getColor23().toULong()),
  outlineVariant                  = Color(PaletteColors.getColor24().toULong()),
  scrim                           = Color(PaletteColors.getColor25().toULong()),
  inverseSurface                  = Color(PaletteColors.getColor26().toULong()),
  inverseOnSurface                = Color(PaletteColors.getColor27().toULong()),
  inversePrimary                  = Color(PaletteColors.getColor28().toULong()),
  surfaceDim                      = Color(PaletteColors.getColor29().toULong()),
  surfaceBright                   = Color(PaletteColors.getColor30().toULong()),
  surfaceContainerLowest          = Color(PaletteColors.getColor31().toULong()),
  surfaceContainerLow             = Color(PaletteColors.getColor32().toULong()),
  surfaceContainer                = Color(PaletteColors.getColor33().toULong()),
  surfaceContainerHigh            = Color(PaletteColors.getColor34().toULong()),
  surfaceContainerHighest         = Color(PaletteColors.getColor35().toULong())
)

private val darkScheme = darkColorScheme(
  primary                         = Color(PaletteColors.getColor106().toULong()),
  onPrimary                       = Color(PaletteColors.getColor107().toULong()),
  primaryContainer                = Color(PaletteColors.getColor108().toULong()),
  onPrimaryContainer              = Color(PaletteColors.getColor109().toULong()),
  secondary                       = Color(PaletteColors.getColor110().toULong()),
  onSecondary                     = Color(PaletteColors.getColor111().toULong()),
  secondaryContainer              = Color(PaletteColors.getColor112().toULong()),
  onSecondaryContainer            = Color(PaletteColors.getColor113().toULong()),
  tertiary                        = Color(PaletteColors.getColor114().toULong()),
  onTertiary                      = Color(PaletteColors.getColor115().toULong()),
  tertiaryContainer               = Color(PaletteColors.getColor116().toULong()),
  onTertiaryContainer             = Color(PaletteColors.getColor117().toULong()),
  error                           = Color(PaletteColors.getColor118().toULong()),
  onError                         = Color(PaletteColors.getColor119().toULong()),
  errorContainer                  = Color(PaletteColors.getColor120().toULong()),
  onErrorContainer                = Color(PaletteColors.getColor121().toULong()),
  background                      = Color(PaletteColors.getColor122().toULong()),
  onBackground                    = Color(PaletteColors.getColor123().toULong()),
  surface                         = Color(PaletteColors.getColor124().toULong()),
  onSurface                       = Color(PaletteColors.getColor125().toULong()),
  surfaceVariant                  = Color(PaletteColors.getColor126().toULong()),
  onSurfaceVariant                = Color(PaletteColors.getColor127().toULong()),
  outline                         = Color(PaletteColors.getColor128().toULong()),
  outlineVariant                  = Color(PaletteColors.getColor129().toULong()),
  scrim                           = Color(PaletteColors.getColor130().toULong()),
  inverseSurface                  = Color(PaletteColors.getColor131().toULong()),
  inverseOnSurface                = Color(PaletteColors.getColor132().toULong()),
  inversePrimary                  = Color(PaletteColors.getColor133().toULong()),
  surfaceDim                      = Color(PaletteColors.getColor134().toULong()),
  surfaceBright                   = Color(PaletteColors.getColor135().toULong()),
  surfaceContainerLowest          = Color(PaletteColors.getColor136().toULong()),
  surfaceContainerLow             = Color(PaletteColors.getColor137().toULong()),
  surfaceContainer                = Color(PaletteColors.getColor138().toULong()),
  surfaceContainerHigh            = Color(PaletteColors.getColor139().toULong()),
  surfaceContainerHighest         = Color(PaletteColors.getColor140().toULong())
)


private val lightSchemeMedium = lightColorScheme(
  primary                         = Color(PaletteColors.getColor36().toULong()),
  onPrimary                       = Color(PaletteColors.getColor37().toULong()),
  primaryContainer                = Color(PaletteColors.getColor38().toULong()),
  onPrimaryContainer              = Color(PaletteColors.getColor39().toULong()),
  secondary                       = Color(PaletteColors.getColor40().toULong()),
  onSecondary                     = Color(PaletteColors.getColor41().toULong()),
  secondaryContainer              = Color(PaletteColors.getColor42().toULong()),
  onSecondaryContainer            = Color(PaletteColors.getColor43().toULong()),
  tertiary                        = Color(PaletteColors.getColor44().toULong()),
  onTertiary                      = Color(PaletteColors.getColor45().toULong()),
  tertiaryContainer               = Color(PaletteColors.getColor46().toULong()),
  onTertiaryContainer             = Color(PaletteColors.getColor47().toULong()),
  error                           = Color(PaletteColors.getColor48().toULong()),
  onError                         = Color(PaletteColors.getColor49().toULong()),
  errorContainer                  = Color(PaletteColors.getColor50().toULong()),
  onErrorContainer                = Color(PaletteColors.getColor51().toULong()),
  background                      = Color(PaletteColors.getColor52().toULong()),
  onBackground                    = Color(PaletteColors.getColor53().toULong()),
  surface                         = Color(PaletteColors.getColor54().toULong()),
  onSurface                       = Color(PaletteColors.getColor55().toULong()),
  surfaceVariant                  = Color(PaletteColors.getColor56().toULong()),
  onSurfaceVariant                = Color(PaletteColors.getColor57().toULong()),
  outline                         = Color(PaletteColors.getColor58().toULong()),
  outlineVariant                  = Color(PaletteColors.getColor59().toULong()),
  scrim                           = Color(PaletteColors.getColor60().toULong()),
  inverseSurface                  = Color(PaletteColors.getColor61().toULong()),
  inverseOnSurface                = Color(PaletteColors.getColor62().toULong()),
  inversePrimary                  = Color(PaletteColors.getColor63().toULong()),
  surfaceDim                      = Color(PaletteColors.getColor64().toULong()),
  surfaceBright                   = Color(PaletteColors.getColor65().toULong()),
  surfaceContainerLowest          = Color(PaletteColors.getColor66().toULong()),
  surfaceContainerLow             = Color(PaletteColors.getColor67().toULong()),
  surfaceContainer                = Color(PaletteColors.getColor68().toULong()),
  surfaceContainerHigh            = Color(PaletteColors.getColor69().toULong()),
  surfaceContainerHighest         = Color(PaletteColors.getColor70().toULong())
)

private val lightSchemeHigh = lightColorScheme(
  primary                         = Color(PaletteColors.getColor71().toULong()),
  onPrimary                       = Color(PaletteColors.getColor72().toULong()),
  primaryContainer                = Color(PaletteColors.getColor73().toULong()),
  onPrimaryContainer              = Color(PaletteColors.getColor74().toULong()),
  secondary                       = Color(PaletteColors.getColor75().toULong()),
  onSecondary                     = Color(PaletteColors.getColor76().toULong()),
  secondaryContainer              = Color(PaletteColors.getColor77().toULong()),
  onSecondaryContainer            = Color(PaletteColors.getColor78().toULong()),
  tertiary                        = Color(PaletteColors.getColor79().toULong()),
  onTertiary                      = Color(PaletteColors.getColor80().toULong()),
  tertiaryContainer               = Color(PaletteColors.getColor81().toULong()),
  onTertiaryContainer             = Color(PaletteColors.getColor82().toULong()),
  error                           = Color(PaletteColors.getColor83().toULong()),
  onError                         = Color(PaletteColors.getColor84().toULong()),
  errorContainer                  = Color(PaletteColors.getColor85().toULong()),
  onErrorContainer                = Color(PaletteColors.getColor86().toULong()),
  background                      = Color(PaletteColors.getColor87().toULong()),
  onBackground                    = Color(PaletteColors.getColor88().toULong()),
  surface                         = Color(PaletteColors.getColor89().toULong()),
  onSurface                       = Color(PaletteColors.getColor90().toULong()),
  surfaceVariant                  = Color(PaletteColors.getColor91().toULong()),
  onSurfaceVariant                = Color(PaletteColors.getColor92().toULong()),
  outline                         = Color(PaletteColors.getColor93().toULong()),
  outlineVariant                  = Color(PaletteColors.getColor94().toULong()),
  scrim                           = Color(PaletteColors.getColor95().toULong()),
  inverseSurface                  = Color(PaletteColors.getColor96().toULong()),
  inverseOnSurface                = Color(PaletteColors.getColor97().toULong()),
  inversePrimary                  = Color(PaletteColors.getColor98().toULong()),
  surfaceDim                      = Color(PaletteColors.getColor99().toULong()),
  surfaceBright                   = Color(PaletteColors.getColor100().toULong()),
  surfaceContainerLowest          = Color(PaletteColors.getColor101().toULong()),
  surfaceContainerLow             = Color(PaletteColors.getColor102().toULong()),
  surfaceContainer                = Color(PaletteColors.getColor103().toULong()),
  surfaceContainerHigh            = Color(PaletteColors.getColor104().toULong()),
  surfaceContainerHighest         = Color(PaletteColors.getColor105().toULong())
)


private val darkSchemeMedium = darkColorScheme(
  primary                         = Color(PaletteColors.getColor141().toULong()),
  onPrimary                       = Color(PaletteColors.getColor142().toULong()),
  primaryContainer                = Color(PaletteColors.getColor143().toULong()),
  onPrimaryContainer              = Color(PaletteColors.getColor144().toULong()),
  secondary                       = Color(PaletteColors.getColor145().toULong()),
  onSecondary                     = Color(PaletteColors.getColor146().toULong()),
  secondaryContainer              = Color(PaletteColors.getColor147().toULong()),
  onSecondaryContainer            = Color(PaletteColors.getColor148().toULong()),
  tertiary                        = Color(PaletteColors.getColor149().toULong()),
  onTertiary                      = Color(PaletteColors.getColor150().toULong()),
  tertiaryContainer               = Color(PaletteColors.getColor151().toULong()),
  onTertiaryContainer             = Color(PaletteColors.getColor152().toULong()),
  error                           = Color(PaletteColors.getColor153().toULong()),
  onError                         = Color(PaletteColors.getColor154().toULong()),
  errorContainer                  = Color(PaletteColors.getColor155().toULong()),
  onErrorContainer                = Color(PaletteColors.getColor156().toULong()),
  background                      = Color(PaletteColors.getColor157().toULong()),
  onBackground                    = Color(PaletteColors.getColor158().toULong()),
  surface                         = Color(PaletteColors.getColor159().toULong()),
  onSurface                       = Color(PaletteColors.getColor160().toULong()),
  surfaceVariant                  = Color(PaletteColors.getColor161().toULong()),
  onSurfaceVariant                = Color(PaletteColors.getColor162().toULong()),
  outline                         = Color(PaletteColors.getColor163().toULong()),
  outlineVariant                  = Color(PaletteColors.getColor164().toULong()),
  scrim                           = Color(PaletteColors.getColor165().toULong()),
  inverseSurface                  = Color(PaletteColors.getColor166().toULong()),
  inverseOnSurface                = Color(PaletteColors.getColor167().toULong()),
  inversePrimary                  = Color(PaletteColors.getColor168().toULong()),
  surfaceDim                      = Color(PaletteColors.getColor169().toULong()),
  surfaceBright                   = Color(PaletteColors.getColor170().toULong()),
  surfaceContainerLowest          = Color(PaletteColors.getColor171().toULong()),
  surfaceContainerLow             = Color(PaletteColors.getColor172().toULong()),
  surfaceContainer                = Color(PaletteColors.getColor173().toULong()),
  surfaceContainerHigh            = Color(PaletteColors.getColor174().toULong()),
  surfaceContainerHighest         = Color(PaletteColors.getColor175().toULong())
)

private val darkSchemeHigh = darkColorScheme(
  primary                         = Color(PaletteColors.getColor176().toULong()),
  onPrimary                       = Color(PaletteColors.getColor177().toULong()),
  primaryContainer                = Color(PaletteColors.getColor178().toULong()),
  onPrimaryContainer              = Color(PaletteColors.getColor179().toULong()),
  secondary                       = Color(PaletteColors.getColor180().toULong()),
  onSecondary                     = Color(PaletteColors.getColor181().toULong()),
  secondaryContainer              = Color(PaletteColors.getColor182().toULong()),
  onSecondaryContainer            = Color(PaletteColors.getColor183().toULong()),
  tertiary                        = Color(PaletteColors.getColor184().toULong()),
  onTertiary                      = Color(PaletteColors.getColor185().toULong()),
  tertiaryContainer               = Color(PaletteColors.getColor186().toULong()),
  onTertiaryContainer             = Color(PaletteColors.getColor187().toULong()),
  error                           = Color(PaletteColors.getColor188().toULong()),
  onError                         = Color(PaletteColors.getColor189().toULong()),
  errorContainer                  = Color(PaletteColors.getColor190().toULong()),
  onErrorContainer                = Color(PaletteColors.getColor191().toULong()),
  background                      = Color(PaletteColors.getColor192().toULong()),
  onBackground                    = Color(PaletteColors.getColor193().toULong()),
  surface                         = Color(PaletteColors.getColor194().toULong()),
  onSurface                       = Color(PaletteColors.getColor195().toULong()),
  surfaceVariant                  = Color(PaletteColors.getColor196().toULong()),
  onSurfaceVariant                = Color(PaletteColors.getColor197().toULong()),
  outline                         = Color(PaletteColors.getColor198().toULong()),
  outlineVariant                  = Color(PaletteColors.getColor199().toULong()),
  scrim                           = Color(PaletteColors.getColor200().toULong()),
  inverseSurface                  = Color(PaletteColors.getColor201().toULong()),
  inverseOnSurface                = Color(PaletteColors.getColor202().toULong()),
  inversePrimary                  = Color(PaletteColors.getColor203().toULong()),
  surfaceDim                      = Color(PaletteColors.getColor204().toULong()),
  surfaceBright                   = Color(PaletteColors.getColor205().toULong()),
  surfaceContainerLowest          = Color(PaletteColors.getColor206().toULong()),
  surfaceContainerLow             = Color(PaletteColors.getColor207().toULong()),
  surfaceContainer                = Color(PaletteColors.getColor208().toULong()),
  surfaceContainerHigh            = Color(PaletteColors.getColor209().toULong()),
  surfaceContainerHighest         = Color(PaletteColors.getColor210().toULong())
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
