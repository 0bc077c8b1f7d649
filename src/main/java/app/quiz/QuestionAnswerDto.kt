/*
 * Pairs a question id with its answers in a copy-on-write list, using the same JSON keys under
 * Jackson and Gson. The answers come from one of two places. create converts quiz model answers
 * one by one through toAnswerRequest. The secondary constructor instead maps each nested Gson map
 * into an AnswerDto through mapAnswers.
 */
package app.quiz

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import com.valrenix.api.models.content.QuizQuestionAnswer
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList

data class QuestionAnswerDto @JsonCreator constructor(
    @JsonProperty("questionId")
    @SerializedName("questionId")
    val questionId: String? = null,

    @JsonProperty("answers")
    @SerializedName("answers")
    val answers: CopyOnWriteArrayList<AnswerDto>? = CopyOnWriteArrayList()
) {
    companion object {
        /**
         * Every answer's toAnswerRequest gets the same orderIndex, pairIndex and selectedAnswerId.
         * An empty answers list gives an empty, non-null list.
         */
        fun create(
            identifier: String,
            orderIndex: Int? = null,
            pairIndex: String? = null,
            selectedAnswerId: String? = null,
            answers: List<QuizQuestionAnswer>
        ): QuestionAnswerDto {

            // A new list is built on each call, so the result never shares its list with the
            // caller.
            val answersList = CopyOnWriteArrayList<AnswerDto>()

            for (answer in answers) {
                answersList.add(answer.toAnswerRequest(orderIndex, pairIndex, selectedAnswerId))
            }

            return QuestionAnswerDto(
                questionId = identifier,
                answers = answersList
            )
        }

        @Suppress("UNCHECKED_CAST")
        private fun mapAnswers(answers: ArrayList<LinkedTreeMap<String, Any>>): CopyOnWriteArrayList<AnswerDto> {
            val list = CopyOnWriteArrayList<AnswerDto>()
            // Input order is kept, so each AnswerDto sits at the same index as its source map.
            for (answer in answers) {
                list.add(AnswerDto(answer))
            }
            return list
        }
    }

    /**
     * questionId is read from the "questionId" key, and becomes the text "null" if that key is
     * absent. A non-list answers value throws ClassCastException here; element types are checked
     * only inside AnswerDto.
     */
    @Throws(ClassCastException::class)
    constructor(treeMap: LinkedTreeMap<String, Any>) :
            this(
                questionId = treeMap["questionId"].toString(),
                answers = mapAnswers(treeMap["answers"] as ArrayList<LinkedTreeMap<String, Any>>)
            )

    /**
     * The label is spelled "QuestionAnswerDTO" in capitals, as AnswerDto's toString also does, and
     * the answers list prints through its own toString.
     */
    override fun toString(): String {
        return "QuestionAnswerDTO(questionId=$questionId, answers=$answers)"
    }
}
