package nav

import android.content.Context
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R

/**
 * Style defaults of the route navigation overlay.
 */
object NavigationStyle {

    /**
     * @return the default color of the navigated route line.
     */
    fun getLineColor(ctx: Context): Int = ContextCompat.getColor(ctx, R.color.route_nav_line)
}
