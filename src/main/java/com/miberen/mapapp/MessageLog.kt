package com.miberen.mapapp

/**
 * Collects the errors that come up while a layer is set up.
 */
class MessageLog(val title: String? = null) {

    private val errors = ArrayList<String>()

    fun addError(title: String?, msg: String?) {
        errors.add(listOfNotNull(title, msg).joinToString(": "))
    }

    fun e(tag: String?, msg: String?) = addError(tag, msg)

    fun hasErrors() = errors.isNotEmpty()

    fun buildReport(): String = errors.joinToString("\n")
}
