package app.util.function

import kotlin.jvm.internal.t_2

interface VarargFunction : kotlin.Function<Any?>, t_2<Any?> {
    fun invoke(vararg args: Any?): Any?
}
