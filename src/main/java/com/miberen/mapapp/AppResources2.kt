package com.miberen.mapapp

/**
 * Resource ids used under this holder name; each refers to the R field of the same name.
 */
object AppResources2 {

    object AnimRes {
        const val fade_in = R.anim.fade_in
        const val fade_out = R.anim.fade_out
        const val slide_in_left = R.anim.slide_in_left
        const val slide_in_right = R.anim.slide_in_right
        const val slide_in_top = R.anim.slide_in_top
        const val slide_in_bottom = R.anim.slide_in_bottom
        const val slide_out_left = R.anim.slide_out_left
        const val slide_out_right = R.anim.slide_out_right
        const val slide_out_top = R.anim.slide_out_top
        const val slide_out_bottom = R.anim.slide_out_bottom
    }

    object StringRes {
        const val manufacturer = R.string.manufacturer
        const val model = R.string.model
        const val system_info = R.string.system_info
        const val coordinates = R.string.coordinates
    }
}
