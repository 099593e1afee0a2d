package com.miberen.mapapp.ui

/**
 * Vertical placement of a label (or callout) relative to its anchor point.
 */
enum class VerticalAlign {
    TOP,
    CENTER,
    BOTTOM
}
