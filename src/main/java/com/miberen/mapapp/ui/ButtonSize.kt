package com.miberen.mapapp.ui

/** The size of the [SMZoomControls] buttons, as the view's size attribute names it. */
enum class ButtonSize {
    Normal,
    Large;

    fun attrValue(): String = name.lowercase()
}
