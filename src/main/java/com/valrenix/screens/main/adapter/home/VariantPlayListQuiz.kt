/*
 * Home list item of view type 3 wrapping a PlaylistQuiz.
 */
package com.valrenix.screens.main.adapter.home

import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.models.content.PlaylistQuiz

class VariantPlayListQuiz(
    private val position: Int,
    private val number: Int?,
    val quiz: PlaylistQuiz
) : HomeItem {

    /**
     * A null number makes both isEven and isOdd false; 3 gives isOdd true and 4 gives isEven true.
     */
    fun isEven(): Boolean {
        return number?.rem(2) == 0
    }

    fun isOdd(): Boolean {
        return number != null && number % 2 != 0
    }

    /**
     * Status is fetched from ContentManager on each call, and a missing status counts as not
     * passed.
     */
    fun isPassed(passed: Boolean): Boolean {

        val status =
            ContentManager
                .obtain()
                .getPlaylistQuizStatus(quiz.id, true)

        return status?.isFinished() == true
    }

    override fun getId(): Int = position

    override fun type(): Int {
        return 3
    }
}
