/*
 * Holds the overlay being styled in styleData, which has no value until one is set, and the
 * repository's FeatureCollection state, which is read once at construction.
 */
package R

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.geo.features.FeatureCollection
import app.geo.features.Overlay

class StylePropertiesViewModel(app: Application) : AndroidViewModel(app) {

    private val repository = OverlayManager.getOrCreate(getApplication<Application>().applicationContext)
    val styleState: FeatureCollection? = repository.state
    val styleData = MutableLiveData<Overlay>()
}
