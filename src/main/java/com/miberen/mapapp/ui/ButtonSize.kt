package com.miberen.mapapp.ui

/**
 * Size of the zoom buttons of [SMZoomControls]; [attrValue] is the value of its size attribute in a layout.
 */
enum class ButtonSize {
    Normal, Large;

    fun attrValue(): String = name.lowercase()
}
