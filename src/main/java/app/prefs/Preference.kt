package app.prefs

/** An entry that [RequestQueue] keeps, filed under its [category]. */
class Preference(val category: Category) {
    /** The kinds of entries. */
    enum class Category { COORDINATE }
}
