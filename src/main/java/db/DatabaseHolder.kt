package db

import com.miberen.mapapp.model.NamedItem

/**
 * A database whose items can be grouped into folders.
 */
interface DatabaseHolder {

    /**
     * The folder items of the database.
     */
    fun getFolders(): List<NamedItem>
}
