package defaults

/**
 * A manager that takes its default values from a resource, given by its id when it is set up.
 */
interface DefaultsConfigurable {

    fun setDefaults(resId: Int)
}
