/*
 * Function type whose invoke takes any number of nullable arguments.
 */
package app.util.function

import kotlin.jvm.internal.FunctionBase

interface VarargFunction : kotlin.Function<Any?>, FunctionBase<Any?> {
    fun invoke(vararg args: Any?): Any?
}
