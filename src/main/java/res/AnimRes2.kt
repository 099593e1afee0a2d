package res

import com.miberen.mapapp.R

/** Animation values named under this holder; each refers to the R resource of the same name. */
object AnimRes2 {
    const val fadeDuration = R.integer.fadeDuration
}
