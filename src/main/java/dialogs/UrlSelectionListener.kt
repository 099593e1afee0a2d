package dialogs

/** Told the URL the user picked in a list of server suggestions (WmsServerSuggestionsDialogFragment). */
interface UrlSelectionListener {
    fun onUrlSelected(url: String)
}
