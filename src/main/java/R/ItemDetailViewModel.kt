/*
 * Holds the selected item for the detail screen and exposes its name, description, feature data
 * and an extra value as LiveData for observers.
 */
package R

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.miberen.mapapp.TimedLocationItem
import app.geo.features.FeatureCollection

class ItemDetailViewModel(app: Application) : AndroidViewModel(app) {

    private var selectedItem: TimedLocationItem? = null

    val nameData = MutableLiveData<String?>()
    val descriptionData = MutableLiveData<String?>()
    val itemData = MutableLiveData<FeatureCollection?>()
    val extraData = MutableLiveData<Any?>()

    fun setSelectedItem(timedItem: TimedLocationItem?) {
        // A null item clears selectedItem but leaves nameData and descriptionData at their last
        // values. Assigning value requires the main thread.
        if (timedItem != null) {
            nameData.value = timedItem.getName()
            descriptionData.value = timedItem.label
        }
        selectedItem = timedItem
    }
}
