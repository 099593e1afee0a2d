package app.util

import android.content.Context
import com.miberen.mapapp.R

/**
 * Turns exceptions into messages that can be shown to the user.
 */
object ErrorFormatter {

    /**
     * The plain message of [e]: its localized message, else its class name.
     */
    @JvmStatic
    fun getErrorMessage(e: Throwable?): String {
        if (e == null) return ""
        val msg = e.localizedMessage ?: e.message
        return if (msg.isNullOrBlank()) e.javaClass.simpleName else msg
    }

    /**
     * The message of [e]; falls back to a generic localized text when the exception has none.
     */
    @JvmStatic
    fun getMessage(e: Throwable?, ctx: Context): String {
        if (e is OutOfMemoryError) return formatOutOfMemory(e, ctx)
        val msg = e?.localizedMessage ?: e?.message
        return if (msg.isNullOrBlank()) ctx.getString(R.string.error_unknown) else msg
    }

    /**
     * Format [e] as "Error: message" (localized).
     */
    @JvmStatic
    fun format(e: Throwable?, ctx: Context): String {
        return ctx.getString(R.string.error_with_message, getMessage(e, ctx))
    }

    /**
     * Format [e] without a context: "ExceptionName: message".
     */
    @JvmStatic
    fun format(e: Throwable?): String {
        if (e == null) return ""
        val msg = e.localizedMessage ?: e.message
        return if (msg.isNullOrBlank()) e.javaClass.simpleName else "${e.javaClass.simpleName}: $msg"
    }

    /**
     * Format [e] with a [prefix] (e.g. a title) in front of its message.
     */
    @JvmStatic
    fun format(e: Throwable?, prefix: String?): String {
        val msg = getErrorMessage(e)
        return if (prefix.isNullOrBlank()) msg else "$prefix: $msg"
    }

    /**
     * Format an error message text (localized "Error: message").
     */
    @JvmStatic
    fun format(msg: String?, ctx: Context): String {
        return if (msg.isNullOrBlank()) ctx.getString(R.string.error_unknown)
        else ctx.getString(R.string.error_with_message, msg)
    }

    /**
     * The message of [e] alone, localized with [ctx].
     */
    @JvmStatic
    fun formatMessage(e: Throwable?, ctx: Context): String = getMessage(e, ctx)

    /**
     * The message of [e] alone.
     */
    @JvmStatic
    fun formatMessage(e: Throwable?): String = getErrorMessage(e)

    /**
     * Same as [format] with a context.
     */
    @JvmStatic
    fun formatError(e: Throwable?, ctx: Context): String = format(e, ctx)

    /**
     * The message shown when the app ran out of memory.
     */
    @JvmStatic
    fun formatOutOfMemory(oom: OutOfMemoryError?, ctx: Context): String {
        return ctx.getString(R.string.error_out_of_memory)
    }
}

/**
 * Format [e] without a context (see [ErrorFormatter.format]).
 */
fun formatError(e: Throwable?): String = ErrorFormatter.format(e)
