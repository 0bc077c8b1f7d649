package com.dalrovia.commons.activity

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import com.dalrovia.commons.logging.Console
import java.util.concurrent.ConcurrentHashMap

/**
 * Base of the app's screens. Back presses go to [onBack], which closes the screen unless a
 * subclass does something else. The companion keeps named flags that the screens set while a
 * flow runs.
 */
abstract class BaseActivity : TransitionEffectsActivity() {

    /**
     * Named boolean flags shared by all screens.
     */
    class ActivityFlags internal constructor() {

        private val flags = ConcurrentHashMap<String, Boolean>()

        fun setFlag(name: String, value: Boolean) {

            flags[name] = value

            Console.debug("Activity flags :: $name = $value")
        }
    }

    companion object {

        @JvmField
        val activityFlags = ActivityFlags()

        @JvmStatic
        fun setFlag(name: String, value: Boolean) = activityFlags.setFlag(name, value)

        /**
         * Sets the flag of a debug step, e.g. ("initUI", true).
         */
        @JvmStatic
        fun logDebug(tag: String, value: Boolean) = activityFlags.setFlag("debug.$tag", value)

        /**
         * Marks whether the screen named in from is active.
         */
        @JvmStatic
        fun setActive(from: String, active: Boolean) = activityFlags.setFlag("active.$from", active)
    }

    private val backCallback = object : OnBackPressedCallback(true) {

        override fun handleOnBackPressed() = onBack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        onBackPressedDispatcher.addCallback(this, backCallback)
    }

    open fun onBack() {

        closeScreen()
    }

    open fun closeScreen() {

        finish()
    }
}
