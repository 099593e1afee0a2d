/*
 * Selection listener whose selection and no-selection callbacks do nothing. The internal
 * constructor limits creation to this module.
 */
package app.wizard

import android.view.View
import android.widget.AdapterView

class EmptyItemSelectedListener internal constructor() : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = Unit
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
