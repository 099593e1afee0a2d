/*
 * Shows map icons in a RecyclerView and reports the code of a tapped icon to an optional listener.
 * onCreateViewHolder inflates the row and looks up its image view once. onBindViewHolder then sets
 * the image and the click handler for that position.
 */
package app.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.R.layout as LayoutIds
import com.miberen.mapapp.R.id as ViewIds
import com.miberen.mapapp.WaypointIconFactory

class IconAdapter(private val context: Context, private val icons: List<WaypointIconFactory.MapIcon>, private val listener: IconClickListener?) :
    RecyclerView.Adapter<IconAdapter.IconViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        val item = icons[position]
        holder.iconView.setImageResource(item.resId)
        // The handler is set again on every bind, so a recycled row always reports the icon it
        // shows now. A null listener makes taps do nothing.
        holder.iconView.setOnClickListener {
            listener?.onIconSelected(item.code)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        return IconViewHolder(inflater.inflate(LayoutIds.iconListItem, parent, false))
    }

    override fun getItemCount(): Int {
        return icons.size
    }

    interface IconClickListener {
        fun onIconSelected(iconId: Int)
    }

    class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconView: ImageView = itemView.findViewById(ViewIds.icon)
    }
}
