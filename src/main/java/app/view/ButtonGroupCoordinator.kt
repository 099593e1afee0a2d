package app.view

import android.view.View
import android.view.ViewGroup

/** The buttons of one group in [container] (route types, alternatives): filled, cleared and enabled together. */
class ButtonGroupCoordinator(val container: ViewGroup) {

    private val buttons = ArrayList<View>()

    fun addButton(button: View) {
        buttons.add(button)
        container.addView(button)
    }

    fun clear() {
        buttons.forEach { container.removeView(it) }
        buttons.clear()
    }

    fun setEnabled(enabled: Boolean) {
        buttons.forEach { it.isEnabled = enabled }
    }
}
