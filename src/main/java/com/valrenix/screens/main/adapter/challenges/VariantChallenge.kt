/*
 * Wraps a Challenge as a list item of type 2 when built as a header, otherwise 3; the adapter
 * binds both as challenge rows, and a null finished flag counts as not completed.
 */
package com.valrenix.screens.main.adapter.challenges

import app.challenge.Challenge

class VariantChallenge(

    private val position: Int,
    val challenge: Challenge,
    private val header: Boolean

) : ChallengeItem {

    override fun getId(): Int = position

    fun isHeader(): Boolean {

        return header
    }

    fun isCompleted(): Boolean {

        return challenge.finished == true
    }

    override fun type(): Int {

        if (header) {

            return 2
        }

        return 3
    }
}
