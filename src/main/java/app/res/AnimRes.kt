package app.res

import com.miberen.mapapp.R

/** Animations named under this holder; each refers to the R field of the animation it stands for. */
object AnimRes {
    const val expandIn = R.anim.fade_in
    const val expandOut = R.anim.fade_out
    const val slideIn = R.anim.slide_in_bottom
    const val slideOut = R.anim.slide_out_bottom
}
