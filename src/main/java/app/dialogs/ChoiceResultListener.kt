package app.dialogs

/**
 * Told by [MultiChoiceDialogFragment] (through its target fragment or activity) which items the user chose.
 */
interface ChoiceResultListener {
    fun onChoiceResult(actionCode: Int, selected: IntArray)
}
