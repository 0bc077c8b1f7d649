/*
 * Represents one quiz with its course, category, ordering, progress timestamps and question lists,
 * and is cacheable through CacheableResult. Jackson and Gson both read it, using the paired
 * annotations on each property. Instances come either from direct JSON binding through the
 * annotated primary constructor, or from an untyped Gson map through the secondary constructor.
 * That constructor converts each value by hand and passes nested question maps to parseQuestions.
 * All properties are mutable vars, so any field may be reassigned after construction.
 */
package com.valrenix.api.models.content

import app.cache.model.CacheableResult
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import java.util.UUID

/**
 * Defaults are empty strings, zero, false and empty lists, except id and courseId, which default
 * to null. In the map constructor, skippedAt and finishedAt stay null when their key is absent or
 * null. Numeric fields are cast to Double and truncated with toLong, so 3.0 becomes 3. A key
 * holding another type throws ClassCastException, and a malformed id makes UUID.fromString throw
 * IllegalArgumentException.
 */
data class Quiz @JsonCreator constructor(
    @JsonProperty("id") @SerializedName("id") var id: UUID? = null,
    @JsonProperty("language") @SerializedName("language") var language: String? = "",
    @JsonProperty("title") @SerializedName("title") var title: String? = "",
    @JsonProperty("categoryTitle") @SerializedName("categoryTitle") var categoryTitle: String? = "",
    @JsonProperty("courseId") @SerializedName("courseId") var courseId: UUID? = null,
    @JsonProperty("courseTitle") @SerializedName("courseTitle") var courseTitle: String? = "",
    @JsonProperty("categoryName") @SerializedName("categoryName") var categoryName: String? = "",
    @JsonProperty("finishedAt") @SerializedName("finishedAt") var finishedAt: String? = "",
    @JsonProperty("image") @SerializedName("image") var image: String? = "",
    @JsonProperty("isOnboardingCourse") @SerializedName("isOnboardingCourse") var isOnboardingCourse: Boolean? = false,
    @JsonProperty("order") @SerializedName("order") var order: Long? = 0,
    @JsonProperty("orderInCourse") @SerializedName("orderInCourse") var orderInCourse: Long? = 0,
    @JsonProperty("playlistTitle") @SerializedName("playlistTitle") var playlistTitle: String? = "",
    @JsonProperty("quizzesCount") @SerializedName("quizzesCount") var quizzesCount: Long? = 0,
    @JsonProperty("skippedAt") @SerializedName("skippedAt") var skippedAt: String? = "",
    @JsonProperty("questions") @SerializedName("questions") var questions: List<QuizQuestions>? = ArrayList(),
    @JsonProperty("bonusQuestions") @SerializedName("bonusQuestions") var bonusQuestions: List<QuizQuestions>? = ArrayList(),
    @JsonProperty("bonusQuestionsAvailable") @SerializedName("bonusQuestionsAvailable") var bonusQuestionsAvailable: Boolean? = false
): CacheableResult() {
    // Builds a quiz from a map produced by Gson's untyped parsing (numbers arrive as Double).
    @Suppress("UNCHECKED_CAST")
    @Throws(ClassCastException::class)
    constructor(treeMap: LinkedTreeMap<String, Any?>) : this(
        image = treeMap["image"].toString(),
        title = treeMap["title"].toString(),
        language = treeMap["language"].toString(),
        skippedAt = treeMap["skippedAt"]?.toString(),
        order = (treeMap["order"] as Double).toLong(),
        finishedAt = treeMap["finishedAt"]?.toString(),
        id = UUID.fromString(treeMap["id"].toString()),
        courseTitle = treeMap["courseTitle"].toString(),
        categoryName = treeMap["categoryName"].toString(),
        categoryTitle = treeMap["categoryTitle"].toString(),
        playlistTitle = treeMap["playlistTitle"].toString(),
        courseId = UUID.fromString(treeMap["courseId"].toString()),
        quizzesCount = (treeMap["quizzesCount"] as Double).toLong(),
        orderInCourse = (treeMap["orderInCourse"] as Double).toLong(),
        isOnboardingCourse = treeMap["isOnboardingCourse"] as Boolean,
        bonusQuestionsAvailable = treeMap["bonusQuestionsAvailable"] as Boolean,
        questions = parseQuestions(treeMap["questions"] as ArrayList<LinkedTreeMap<String, Any?>>),
        bonusQuestions = parseQuestions(treeMap["bonusQuestions"] as ArrayList<LinkedTreeMap<String, Any?>>)
    )
    companion object{
        // Turns each nested question map into a QuizQuestions through its map constructor, keeping
        // input order; an empty list yields an empty result.
        fun parseQuestions(what: ArrayList<LinkedTreeMap<String, Any?>>): List<QuizQuestions> {
            // A new list is built on every call, so each quiz gets its own question list.
            val returnList: MutableList<QuizQuestions> = ArrayList()
            // Because the caller's cast of the list is unchecked, an element that is not a
            // LinkedTreeMap only fails here, with a ClassCastException, when it is passed to
            // QuizQuestions.
            what.forEach { questionTreeMap -> returnList.add(QuizQuestions(questionTreeMap)) }
            return returnList
        }
    }
}
