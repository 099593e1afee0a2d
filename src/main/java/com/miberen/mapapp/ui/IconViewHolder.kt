/*
 * Caches one row's icon image and selection marker view, looked up once when the holder is
 * created.
 */
package com.miberen.mapapp.ui

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.R.id as IdRes

class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val icon: ImageView = itemView.findViewById(IdRes.icon)
    val selectionView: View = itemView.findViewById(IdRes.selection)
}
