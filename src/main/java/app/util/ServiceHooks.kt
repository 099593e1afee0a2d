package app.util

/**
 * What a service that runs work for its clients offers them (the download service): pause and resume its work,
 * cancel all of it.
 */
object ServiceHooks {

    interface Hooks {
        fun onResume()

        fun onPause()

        fun cancelAll()
    }
}
