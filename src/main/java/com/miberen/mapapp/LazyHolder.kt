package com.miberen.mapapp

/**
 * Helper class for safety lazy creations working with an input.
 */
abstract class LazyHolder<in A, T : Any>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    /**
     * Kept so reset can restore the creator after the first creation clears it.
     */
    private val firstCreator: (A) -> T = creator

    @Volatile
    private var _value: T? = null
    val value: T?
        get() = _value

    /**
     * The fast path reads the volatile field without locking. The lock makes sure the creator runs
     * once, and arg is ignored once a value exists.
     */
    open fun getOrCreate(arg: A): T {
        if (_value != null) {
            return _value!!
        }

        synchronized(this) {
            if (_value == null) {
                _value = (creator!!)(arg)
                creator = null
            }
            return _value!!
        }
    }

    /** Drops the instance (e.g. before its database file is replaced); the next [getOrCreate] makes a new one. */
    open fun reset() {
        synchronized(this) {
            _value = null
            creator = firstCreator
        }
    }
}
