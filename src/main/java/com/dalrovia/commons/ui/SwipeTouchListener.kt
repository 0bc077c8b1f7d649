/*
 * Lets a view be dragged downward with a finger and, on release, either left where it was dragged
 * or animated off downward. setListener attaches or detaches this object as the view's touch
 * listener, so touches are handled only while a SwipeListener is set. onTouch records the start
 * point on ACTION_DOWN, moves the view on each downward ACTION_MOVE, and on release may call
 * animateSwipeAway, whose animator reports the dismissal through the listener.
 */
package com.dalrovia.commons.ui

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import com.dalrovia.commons.logging.Console

class SwipeTouchListener(private val swipeView: View) : View.OnTouchListener {

    interface SwipeListener {

        fun onSwipeReset()

        fun onSwipeStarted()

        fun onSwipeDismissed()
    }

    private var listener: SwipeListener? = null

    private val logTag = "SWIPE TOUCH LISTENER ::"
    /**
     * Set on ACTION_DOWN only when the touch lands inside the view's hit rectangle, and cleared on
     * release; MOVE events are ignored while it is false.
     */
    private var tracking: Boolean = false
    private var swipeStarted: Boolean = false
    private var touchStartY: Float = 0f
    private var dragged: Boolean = false

    private fun animateSwipeAway() {

        val parentHeight = swipeView.height

        Console.log("$logTag Animate swipe view :: Parent height: $parentHeight")

        val startY = swipeView.translationY
        val end = -parentHeight.toFloat()

        Console.log("$logTag Animate swipe view :: Animate to: $end")

        // The view is animated downwards, by the full parent height
        ObjectAnimator.ofFloat(
            swipeView, "translationY", startY, -end
        ).setDuration(500).also { attr ->

            attr.addListener(object : Animator.AnimatorListener {

                // When an animator is cancelled, onAnimationCancel runs and then onAnimationEnd,
                // so this flag keeps onSwipeDismissed from firing twice.
                private var reported = false

                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {

                    if (!reported) {

                        reported = true
                        listener?.onSwipeDismissed()
                    }
                }

                override fun onAnimationCancel(animation: Animator) {

                    reported = true
                    listener?.onSwipeDismissed()
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

            })
            attr.start()
        }
    }

    fun setListener(listener: SwipeListener?) {

        this.listener = listener

        if (listener == null) {

            this.swipeView.setOnTouchListener(null)

        } else {

            this.swipeView.setOnTouchListener(this)
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, e: MotionEvent?): Boolean {

        if (e == null) {

            return false
        }

        when (e.action) {

            MotionEvent.ACTION_DOWN -> {

                val hitRect = Rect()

                swipeView.getHitRect(hitRect)

                // getHitRect gives bounds in the parent's coordinates, so the view-relative touch
                // point is offset by the view's x and y before the test.
                if (hitRect.contains((swipeView.x + e.x).toInt(), (swipeView.y + e.y).toInt())) {

                    tracking = true
                }

                dragged = false
                // Raw screen coordinates are used because e.y is relative to the view, which
                // itself moves as translationY changes.
                touchStartY = e.rawY
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {

                tracking = false

                Console.log("$logTag translationY: ${swipeView.translationY}")

                // Dismissal needs a drag in this gesture and more than 30 px of downward travel
                // at release. A shorter drag leaves the view where it was dragged.
                if (dragged && swipeView.translationY > 30.0f) {

                    animateSwipeAway()
                }

                dragged = false
            }

            MotionEvent.ACTION_MOVE -> {

                if (tracking) {

                    // Example: a touch at rawY 400 moved to 450 gives distance 50, so translationY
                    // becomes 50; released there, 50 exceeds 30 and the view animates from 50 down
                    // by its height.
                    val distance = e.rawY - touchStartY

                    // Moving back above the start point is ignored, so the view keeps its last
                    // downward offset.
                    if (distance > 0) {

                        swipeView.translationY = distance
                        dragged = true

                        if (!swipeStarted) {

                            swipeStarted = true

                            listener?.onSwipeStarted()
                        }
                    }
                }
            }

            else -> {

                return false
            }
        }

        // Consuming ACTION_DOWN is what keeps the later MOVE and UP events of the gesture coming
        // to this listener.
        return true
    }
}
