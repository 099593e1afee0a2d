package app.util

/** The text a data field shows for a failed conversion: the exception's message, else its class name. */
fun Throwable.toErrorMessage(): String = localizedMessage ?: javaClass.simpleName
