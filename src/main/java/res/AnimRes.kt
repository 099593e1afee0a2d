package res

import com.miberen.mapapp.R

/** Animations named under this holder (fragment panels sliding in and out). */
object AnimRes {
    const val fragmentEnter = R.anim.enter
    const val fragmentExit = R.anim.exit
}
