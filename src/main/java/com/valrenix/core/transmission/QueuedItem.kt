package com.valrenix.core.transmission

import app.crypto2.Codec
import app.quiz.QuestionAnswerDto
import com.google.gson.Gson
import java.util.UUID

/**
 * One thing waiting to be sent: the listening progress of a story, or quiz, story quiz,
 * challenge and review answers. Items with the same identifier replace each other in the queue.
 */
class QueuedItem(
    private val identifier: Int,
    private val storyId: UUID? = null,
    private val progress: Float? = null,
    private val quizAnswers: Map<UUID, List<QuestionAnswerDto>>? = null,
    private val storyQuizAnswers: Map<UUID, List<QuestionAnswerDto>>? = null,
    private val challengeAnswers: Map<UUID, List<QuestionAnswerDto>>? = null,
    private val learnAnswers: List<QuestionAnswerDto>? = null
) {

    companion object {

        private val gson = Gson()

        fun decode(encrypted: String, encryption: Codec<String, String>): QueuedItem {

            return gson.fromJson(encryption.decode(encrypted), QueuedItem::class.java)
                ?: throw IllegalArgumentException("Empty queue entry")
        }
    }

    fun id(): Int = identifier

    fun storyId(): UUID? = storyId

    fun progress(): Float? = progress

    fun quizAnswers(): Map<UUID, List<QuestionAnswerDto>>? = quizAnswers

    fun storyQuizAnswers(): Map<UUID, List<QuestionAnswerDto>>? = storyQuizAnswers

    fun challengeAnswers(): Map<UUID, List<QuestionAnswerDto>>? = challengeAnswers

    fun learnAnswers(): List<QuestionAnswerDto>? = learnAnswers
}
