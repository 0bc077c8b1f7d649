/*
 * Pairs a story's UUID with its possibly null QuizProgress, and Gson and Jackson annotations bind
 * the storyId and progress JSON keys.
 */
package com.valrenix.api.managers.quizes

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import app.quiz.model.QuizProgress
import java.util.UUID

data class StoryQuizProgressBundle @JsonCreator constructor(

    @field:SerializedName("storyId")
    @param:JsonProperty("storyId")
    val storyId: UUID,

    @field:SerializedName("progress")
    @param:JsonProperty("progress")
    val progress: QuizProgress?
)
