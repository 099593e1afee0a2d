package app.bottomsheet

import app.db.WayPointRepository
import com.miberen.mapapp.model.WayPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class WaypointInfoFragment : AppBottomSheetDialogFragment() {

    class WayPointSaveJob(private val fragment: WaypointInfoFragment, private val point: WayPoint) : suspend (CoroutineScope) -> Unit {

        override suspend fun invoke(scope: CoroutineScope) {
            // Stores the waypoint off the main thread
            withContext(Dispatchers.IO) {
                val wpMan: WayPointRepository = fragment.wpMan
                wpMan.updatePinned(point)
            }
        }
    }

}
