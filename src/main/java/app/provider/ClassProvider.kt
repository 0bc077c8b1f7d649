package app.provider

/**
 * Gives the runtime class of T, which a type argument alone cannot give on the JVM.
 */
interface ClassProvider<T> {

    fun getType(): Class<T>
}
