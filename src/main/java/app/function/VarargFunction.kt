package app.function

import kotlin.jvm.internal.FunctionBase

/**
 * A [Function] that takes a variable number of arguments.
 * Functions of this type can have any number of parameters.
 */
@SinceKotlin("1.3")
public interface VarargFunction<out R> : Function<R>, FunctionBase<R> {
    /**
     * The number of parameters the function expects.
     */
    public override val arity: Int

    /** Calls `this` function with [args] as the list of arguments. */
    public operator fun invoke(vararg args: Any?): R
}
