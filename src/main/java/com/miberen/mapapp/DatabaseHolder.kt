package com.miberen.mapapp

import util.closeIfOpen

/**
 * Provides access to a database wrapped into a [LazyHolder] and makes sure that it is closed.
 */
abstract class DatabaseHolder(creator: (Any?) -> Any?) : LazyHolder<Any?, Any>({ creator(it)!! }) {

    // Closes the provider's database, if any, and then resets the holder, all under the holder's
    // lock. The held value must be a DatabaseProvider or null, or the cast throws.
    fun closeDatabase() {
        synchronized(this) {
            (value as DatabaseProvider?)?.database?.let { db ->
                closeIfOpen(db)
            }
            // Reset runs even when no database was held.
            reset()
        }
    }
}
