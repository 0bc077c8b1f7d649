package app.function

/**
 * A piece of work that gives a result, as LoadStateKt's whenLoaded runs it.
 */
typealias ActionCallback<T> = () -> T
