package com.dalrovia.commons.activity

import android.os.Bundle
import com.dalrovia.commons.logging.Console
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A screen that tells registered listeners when it becomes visible or hidden and when it is
 * destroyed (onActivityAlive), e.g. to the billing flow it started.
 */
abstract class StatefulActivity : BaseActivity(), ActivityStateRegistry, ActivityStateSource {

    companion object {

        const val STATE_INITIAL = 0
        const val STATE_CREATED = 1
        const val STATE_VISIBLE = 2
        const val STATE_HIDDEN = 3
        const val STATE_DESTROYED = 4
    }

    private val listeners = CopyOnWriteArrayList<StatefulActivityListener>()

    @Volatile
    private var state = STATE_INITIAL

    /**
     * The flow that uses this screen, set by acquire().
     */
    @Volatile
    var owner: String? = null
        private set

    override fun getState() = state

    override fun isRegistered(listener: StatefulActivityListener) = listeners.contains(listener)

    override fun register(listener: StatefulActivityListener) {

        listeners.addIfAbsent(listener)
    }

    override fun unregister(listener: StatefulActivityListener) {

        listeners.remove(listener)
    }

    /**
     * Marks the screen as used by the named flow.
     */
    fun acquire(tag: String) {

        owner = tag

        Console.log("${javaClass.simpleName} :: Acquired by $tag")
    }

    /**
     * Frees the screen from the flow set by acquire().
     */
    fun release() {

        owner = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        state = STATE_CREATED
    }

    override fun onResume() {

        super.onResume()

        state = STATE_VISIBLE
        listeners.forEach { it.onActivityVisibilityChanged(this, true) }
    }

    override fun onPause() {

        state = STATE_HIDDEN
        listeners.forEach { it.onActivityVisibilityChanged(this, false) }

        super.onPause()
    }

    override fun onDestroy() {

        state = STATE_DESTROYED
        listeners.forEach { it.onActivityAlive(this) }
        listeners.clear()
        owner = null

        super.onDestroy()
    }
}
