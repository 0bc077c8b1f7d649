package app.player

import java.util.concurrent.ConcurrentHashMap

/**
 * The player controllers by player id: 0 is the default player's settings, others are registered
 * by the settings manager.
 */
object PlayerManager {

    private val controllers = ConcurrentHashMap<Int, PlayerController>()

    val instance: PlayerManager
        get() = this

    fun register(controller: PlayerController, id: Int) {

        controllers[id] = controller
    }

    fun getController(id: Int): PlayerController? = controllers[id]

    /**
     * Whether any player controller has been registered.
     */
    fun isSupported(): Boolean = controllers.isNotEmpty()
}
