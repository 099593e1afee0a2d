package app.resources

import com.miberen.mapapp.R

/** The raw resources the code names (raw file names are lower case only). */
object RawResources {
    /** Search keywords by group (the nearby search's groups): `res/raw/search_keywords.json`. */
    val searchKeywords = R.raw.search_keywords
}
