package app.jpc.ui

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.viewModelScope
import app.db.WayPointRepository
import com.miberen.mapapp.model.WayPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.os.CountDownTimer
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.TrackingService
import kotlinx.coroutines.flow.MutableStateFlow
import app.jpc.ui.UsedStopLocationsDialogFragment.StopLocationsHolder

/**
 * View model for the stop locations dialog.
 */
class StopLocationsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Flag that stops the countdown.
     */
    var finished: Boolean = false

    /**
     * Map for tracking selection.
     */
    val selection = mutableStateMapOf<Long, Boolean>()

    /**
     * The text for the status
     */
    val statusText = mutableStateOf(app.getString(ResourceIds2.default_status))

    /**
     * Set once the selection has been changed.
     */
    private var selectionPending = false

    /**
     * Flag for notifying the dialog that the selection is done and it can be closed.
     */
    val doneState = MutableStateFlow(false)
    /**
     * Seconds shown in the status text; updated from each tick.
     */
    private var secondsLeft = 10

    /**
     * Setting finished makes later timer ticks and the finish callback return early, so user
     * interaction stops the automatic report.
     */
    private fun resetStatus() {
        finished = true
        statusText.value = getApplication<Application>().applicationContext.getString(ResourceIds2.default_status)
    }

    /**
     * Notify the dialog that the operation has finished and any selection change
     * will be notified to the given [TrackingService].
     */
    fun notifyUnselected(binder: TrackingService.TrackingBinder?) {
        // Stops are only reported when the selection changed after startCountdown; either way the
        // dialog is told it is done.
        if (selectionPending) {
            binder?.let {
                // Ids mapped to false, i.e. the stops the user deselected.
                val unselectedStopIds = selection.filterNot { it.value }.keys
                binder.removeStopLocations(unselectedStopIds)
            }
        }
        doneState.value = true
    }

    /**
     * De-select all stops and update the UI.
     */
    fun unselectAll() {
        resetStatus()
        for (k in selection.keys) {
            selection[k] = false
        }
        selectionPending = true
    }

    /**
     * Starting the internal countdown. If it has finished and there has been changes in the selection,
     * the currently unselected items will be reported to the [TrackingService].
     *
     * @param stops the current list of stops.
     */
    fun startCountdown(stops: List<TrackingService.StopLocation>?) {
        // Every received stop starts out selected.
        stops?.forEach {
            selection[it.id] = true
        }
        selectionPending = false

        // Ten seconds in one-second ticks; the timer is not cancelled, so finished guards both
        // callbacks.
        object : CountDownTimer(10000L, 1000) {
            override fun onFinish() {
                if (finished) return

                notifyUnselected(StopLocationsHolder.binder)
                doneState.value = true
            }

            override fun onTick(millisUntilFinished: Long) {
                if (finished) return

                updateCountdownText(secondsLeft)
                secondsLeft = (millisUntilFinished / 1000).toInt()
            }
        }.start()
    }

    /**
     * Toggle the selection of the item with the given id.
     */
    fun toggleSelection(itemId: Long) {
        // An unknown id counts as selected, so its first toggle deselects it.
        val tmp = selection[itemId] ?: true
        selection[itemId] = !tmp
        resetStatus()
        selectionPending = true
    }

    /**
     * The stop waypoints (the disable dialog's list).
     */
    val stopWayPoints = mutableStateListOf<WayPoint>()

    /**
     * Loads the waypoints marked as stop locations.
     */
    fun loadStops(ctx: Context) {
        val repo = WayPointRepository.getOrCreate(ctx.applicationContext)
        // The query runs on the IO dispatcher; the list is replaced back on the scope's
        // dispatcher.
        viewModelScope.launch {
            val stops = withContext(Dispatchers.IO) { repo.getAutostopWayPoints() }
            stopWayPoints.clear()
            stopWayPoints.addAll(stops)
        }
    }

    /**
     * Turns the stop location of the waypoint off (stored, and dropped from the recording in progress).
     */
    fun removeStop(wp: WayPoint) {
        // The UI list and the running service are updated immediately; the database write happens
        // later on the IO dispatcher.
        wp.setActive(false)
        stopWayPoints.remove(wp)
        StopLocationsHolder.binder?.removeStopLocations(listOf(wp.getId()))
        val repo = WayPointRepository.getOrCreate(getApplication<Application>().applicationContext)
        viewModelScope.launch(Dispatchers.IO) { repo.updateAutostop(wp) }
    }

    fun updateCountdownText(secondsLeft: Int) {
        statusText.value = getApplication<Application>().applicationContext.getString(ResourceIds2.countdown_status, secondsLeft)
    }
}
