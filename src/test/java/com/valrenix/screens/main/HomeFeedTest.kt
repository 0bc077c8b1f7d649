/*
 * Drives one signed-in session from home to the filter screen and back. It waits for two known row
 * titles, then checks that a story row's thumbnail survives a detach and reattach of its holder.
 * Next it opens HomeFiltersActivity through the subtitle's click, picks "Science" and applies it.
 * The test builds the filters activity itself from the intent home started for a result, so it
 * hands the result code and intent back to home with receiveResult. The two helpers walk the view
 * tree by text to find and click what a user would tap.
 */
package com.valrenix.screens.main

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valrenix.AppHost
import com.valrenix.screens.main.adapter.home.HomeVariantsAdapter
import com.valrenix.screens.main.filter.HomeFiltersActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Home for a signed-in user: the feed holds the server's category rows, and the filter switches the category. */
@RunWith(RobolectricTestRunner::class)
class HomeFeedTest {

    /**
     * Depth-first search for the first visible TextView whose text starts with text, so a label
     * that goes on past text still matches. A view that is not VISIBLE is skipped with its whole
     * subtree, so hidden rows never match; returns null when nothing does.
     */
    private fun find(view: View, text: String): View? {
        if (view.visibility != View.VISIBLE) return null
        if (view is TextView && view.text.startsWith(text)) return view
        // Children are searched in index order, and the first hit anywhere below wins.
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * The listener often sits on a row container rather than on the TextView, so the walk climbs
     * parents until one has a click listener. If none is found, the test fails with the screen
     * text as its message.
     */
    private fun tap(activity: Activity, text: String) {
        var view = find(activity.window.decorView, text)
        // At the top of the hierarchy the parent is not a View, so the cast gives null and ends
        // the loop.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        assertTrue(AppHost.screen(activity), view != null)
        view!!.performClick()
    }

    @Test
    fun homeShowsTheServersRowsAndTheFilterSwitchesTheCategory() {
        // Reading AppHost.server makes its getter run before the app is launched; the value is
        // discarded.
        AppHost.server
        Answers.register()
        val home = AppHost.launch()
        // The wait's own result is ignored; the assert below repeats the condition so a failure
        // carries the screen text.
        AppHost.runUntil { "The Great Wall" in AppHost.screen(home) && "Planets and stars" in AppHost.screen(home) }
        assertTrue(AppHost.screen(home), home is MainActivity && "The Great Wall" in AppHost.screen(home) && "Planets and stars" in AppHost.screen(home))

        // A story row back from the view cache, which RecyclerView attaches again without a bind, shows its thumbnail.
        val feed = home.findViewById<RecyclerView>(ui.R.id.recycler_view)
        // Only holders attached right now are searched; first throws NoSuchElementException if no
        // story row is on screen.
        val row = (0 until feed.childCount).map { feed.getChildViewHolder(feed.getChildAt(it)) }.first { it is HomeVariantsAdapter.StoryViewHolder }
        val thumbnail = row.itemView.findViewById<ImageView>(app.R.id.thumbnail)
        assertTrue(AppHost.runUntil { thumbnail.drawable != null })
        // Calling the adapter's detach and attach hooks directly replays a row coming back from
        // the view cache with no onBindViewHolder in between; the next wait fails if attaching
        // leaves the image empty.
        feed.adapter!!.onViewDetachedFromWindow(row)
        feed.adapter!!.onViewAttachedToWindow(row)
        assertTrue(AppHost.runUntil { thumbnail.drawable != null })

        val filter = home.findViewById<View>(com.valrenix.design.R.id.subtitle)
        assertTrue(AppHost.screen(home), AppHost.runUntil { filter.isShown && filter.hasOnClickListeners() })
        filter.performClick()
        // Gives the intent home started for a result; the same intent is passed to receiveResult
        // so home can match the request.
        val opened = shadowOf(home).nextStartedActivityForResult
        val filters = Robolectric.buildActivity(HomeFiltersActivity::class.java, opened.intent).setup().get()
        AppHost.runUntil { find(filters.window.decorView, "Science") != null }
        tap(filters, "Science")
        filters.findViewById<View>(app.R.id.apply_button).performClick()
        assertTrue(filters.isFinishing)
        shadowOf(home).receiveResult(opened.intent, shadowOf(filters).resultCode, shadowOf(filters).resultIntent)

        // Waiting for the old row to be gone as well shows that the feed was replaced by the
        // Science rows, not appended to.
        AppHost.runUntil { "Why Mars is red" in AppHost.screen(home) && "The Great Wall" !in AppHost.screen(home) }
        val screen = AppHost.screen(home)
        assertTrue(screen, "Why Mars is red" in screen)
        assertFalse(screen, "The Great Wall" in screen)
    }
}
