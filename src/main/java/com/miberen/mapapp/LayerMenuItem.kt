/*
 * Models entries of a layer menu: plain text with optional subtitle, a tile-source entry labelled
 * from a string resource, a custom view, or a link. getLabel is the shared hook, defaulting to
 * null.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.R.string as StringRes

abstract class LayerMenuItem protected constructor() {
    var activity: FragmentActivity? = null

    open fun getLabel(ctx: Context): String? = null

    open class TextMenuItem(private val title: String?, private val subtitle: String? = null) :
        LayerMenuItem() {

        override fun getLabel(ctx: Context): String? = title
        fun getSubtitle(): String? = subtitle
    }

    class AnnotatedMenuItem(private val annotation: TiledMapLayer.TileSourceInfo, subtitle: String? = null) :
        TextMenuItem(null, subtitle) {

        /**
         * The title passed to the parent is null, so the label always comes from the annotation's
         * string resource.
         */
        override fun getLabel(ctx: Context): String = ctx.getString(annotation.getLabelRes())
    }

    abstract class ViewMenuItem : LayerMenuItem() {

        abstract fun createView(
            context: Context,
            inflater: LayoutInflater,
            parent: ViewGroup
        ): View
    }

    class LinkMenuItem(private val url: String, private val labelResId: Int = StringRes.link_label) :
        LayerMenuItem() {

        override fun getLabel(ctx: Context): String? {
            // A labelResId of -1 skips the resource and falls back to the base null label.
            if (labelResId != -1) return ctx.getString(labelResId)
            return super.getLabel(ctx)
        }

        fun getUrl(): String = url
    }
}
