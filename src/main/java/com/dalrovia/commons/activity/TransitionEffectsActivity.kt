/*
 * Base activity that plays enter and exit animations named by a ScreenTransition annotation on the
 * concrete subclass. Lifecycle hooks drive it: onResume applies the enter animation, while onPause
 * (unless finishing) and finish apply the exit animation. When an annotation exists, startActivity
 * delays the launch and then applies the exit animation. Both apply methods find the annotation
 * through findTransition, which uses a companion map shared by all subclasses, and turn its names
 * into animation resources before calling the three-argument overridePendingTransition. Subclasses
 * can set skipTransitions to bypass all of this, or override backgroundColor, which paints the
 * window and is passed with each override.
 */
package com.dalrovia.commons.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dalrovia.commons.extensions.execDelayed
import com.dalrovia.commons.extensions.getAnimationResource
import com.dalrovia.commons.logging.Console
import java.lang.annotation.Inherited
import res.R

@Suppress("DEPRECATION")
abstract class TransitionEffectsActivity : AppCompatActivity() {

    /**
     * When true, every hook falls back to plain framework behaviour, and any requested pending
     * transition is replaced by none.
     */
    protected open val skipTransitions = false

    /**
     * Painted on the window in onCreate and passed as the background colour to the three-argument
     * override.
     */
    protected open val backgroundColor: Int = Color.WHITE

    /**
     * Built per instance from the runtime class name, so log lines name the concrete subclass.
     */
    private val logPrefix = "Transition effects :: Who='" +
            "${this::class.simpleName}' ::"

    override fun onCreate(savedInstanceState: Bundle?) {

        Console.log("$logPrefix onCreate")

        // Set before super.onCreate, so the colour is already on the window when the superclass
        // sets up the activity.
        window.setBackgroundDrawable(ColorDrawable(backgroundColor))
        val res = super.onCreate(savedInstanceState)

        return res
    }

    override fun onResume() {

        super.onResume()

        // Runs on every resume, including returns from an activity this one launched, so the enter
        // animation plays each time.
        if (!skipTransitions) applyEnterTransition2(from = "onResume")
    }

    override fun onPause() {

        super.onPause()

        // Skipped while finishing because finish has already applied the exit transition.
        if (!isFinishing && !skipTransitions) applyExitTransition2(from = "onPause")
    }

    override fun startActivity(intent: Intent) {

        if (skipTransitions) {

            super.startActivity(intent)

            return
        }

        // With an annotation, the delay is transition_effect_duration times 1.5, truncated by
        // toLong; a value of 301 gives 451. Without one, the launch happens at once.
        with(hasTransition(from = "startActivity")) {

            when (this) {

                // Delay the start; the exit transition is applied right after it
                true -> execDelayed(
                    (resources.getInteger(R.integer.transition_effect_duration) * 1.5).toLong()
                ) {
                    super.startActivity(intent)
                    // Called right after super.startActivity so the exit animation overrides the
                    // pending transition of this launch.
                    applyExitTransition2(from = "startActivity")
                }

                else -> super.startActivity(intent)
            }
        }
    }

    override fun finish() {

        super.finish()

        if (skipTransitions) return

        // Comes after super.finish, since overridePendingTransition only affects the animation of
        // a start or finish that came just before it.
        applyExitTransition2(from = "finish")
    }

    /**
     * Returns true when findTransition resolves an annotation for this class, logging which case
     * applied.
     */
    fun hasTransition(from: String): Boolean {

        val log = "$logPrefix Has annotation :: From='$from' ::"

        val res: Boolean
        val res2 = findTransition("hasTransitionAssigned(from='$from')") != null

        when (res2) {

            true -> {

                res = true

                Console.log("$log END :: Does have")
            }

            else -> {

                res = false

                Console.log("$log END :: Does not have")
            }
        }

        return res
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun overridePendingTransition(enterAnim: Int, exitAnim: Int) {

        // Any requested animation becomes none, and errors from the framework call are swallowed.
        if (skipTransitions) {

            try {

                super.overridePendingTransition(0, 0)

            } catch (_: Throwable) { }

            return
        }

        // A 0/0 request is dropped when the class has an annotation, so it cannot cancel the
        // animation set by the apply methods.
        if (enterAnim == 0 && exitAnim == 0) {

            val log = "$logPrefix  Do override pending transition with no transition"

            when (hasTransition(from = "overridePendingTransition")) {

                true -> Console.log("$log :: SKIPPED")

                else -> {

                    Console.warning("$log :: APPLIED")

                    super.overridePendingTransition(enterAnim, exitAnim)
                }
            }

            return
        }

        Console.log("$logPrefix  Do override pending transition")

        super.overridePendingTransition(enterAnim, exitAnim)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun overridePendingTransition(enterAnim: Int, exitAnim: Int, backgroundColor: Int) {

        if (skipTransitions) {

            try {

                super.overridePendingTransition(0, 0)

            } catch (_: Throwable) { }

            return
        }

        if (enterAnim == 0 && exitAnim == 0) {

            val log = "$logPrefix Do override pending transition (with background) with no transition"

            when (hasTransition(from = "overridePendingTransition")) {

                true -> Console.log("$log :: SKIPPED")

                else -> {

                    Console.warning("$log :: APPLIED")

                    try {

                        super.overridePendingTransition(enterAnim, exitAnim, backgroundColor)

                    } catch (_: Throwable) {

                        super.overridePendingTransition(enterAnim, exitAnim)
                    }
                }
            }

            return
        }

        Console.log("$logPrefix  Do override pending transition (with background)")

        try {

            super.overridePendingTransition(enterAnim, exitAnim, backgroundColor)

        } catch (_: Throwable) {

            super.overridePendingTransition(enterAnim, exitAnim)
        }
    }

    private fun findTransition(from: String): ScreenTransition? {

        val log = "$logPrefix Get annotation :: From='$from' ::"

        Console.log("$log  START")

        val clz = javaClass

        val res = transitionCache.getOrPut(clz) {

            clz.getAnnotation(ScreenTransition::class.java)

                ?: if (ScreenTransition::class.java.isAnnotationPresent(Inherited::class.java)) {

                    clz.superclass?.getAnnotation(ScreenTransition::class.java)

                } else null
        }

        return res?.also {

            Console.debug("$log Get annotation :: END :: Transition(enter='${it.enter},exit=${it.exit}')")

        } ?: run {

            Console.log("$log Get annotation :: END :: No transition")

            null
        }
    }

    /**
     * Resolves the enter name with getAnimationResource. An id of 0 or less skips the override;
     * otherwise the exit side is 0, so only the incoming screen animates.
     */
    private fun applyEnterTransition2(from: String) {

        if (skipTransitions) return

        val log = "$logPrefix Apply transition :: Enter :: From='$from' ::"

        Console.log("$log  START")

        val transition = findTransition(

            from = "applyEnterTransition(from='$from')"
        )

        if (transition != null) {

            val animRes = getAnimationResource(this, transition.enter)

            if (animRes > 0) {

                overridePendingTransition(animRes, 0, backgroundColor)

                Console.debug("$log  Pending transition override")

            } else {

                Console.log("$log  Pending transition override skipped")
            }
        }

        Console.log("$log  END")
    }

    /**
     * Mirrors the enter path, using the exit name as the exit animation and 0 for enter.
     */
    private fun applyExitTransition2(from: String) {

        if (skipTransitions) return

        val log = "$logPrefix Apply transition :: Exit :: From='$from' ::"

        Console.log("$log START")

        val transition = findTransition(

            from = "applyExitTransition(from='$from')"
        )

        if (transition != null) {

            val animRes = getAnimationResource(this, transition.exit)

            if (animRes > 0) {

                overridePendingTransition(0, animRes, backgroundColor)

                Console.debug("$log Pending transition override")

            } else {

                Console.log("$log Pending transition override skipped")
            }
        }

        Console.log("$log END")
    }

    companion object {

        /**
         * Shared by every subclass and keyed by the concrete runtime class.
         */
        private val transitionCache = mutableMapOf<Class<*>, ScreenTransition?>()
    }
}
