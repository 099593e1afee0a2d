package app.dialogs

/** Receives the items picked in [TimedMultiChoiceDialogFragment]: its `action` and the chosen values. */
interface SelectionResultListener {
    fun onItemsSelected(action: Int, values: IntArray)
}
