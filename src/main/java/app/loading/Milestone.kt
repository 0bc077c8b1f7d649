package app.loading

/**
 * A manager whose loading runs as one step that others wait for.
 */
interface Milestone {

    fun loadData()

    fun isLoading(): Boolean

    fun isIdle(): Boolean

    fun isReadyNow(): Boolean
}
