/*
 * Holds one learner's quiz state as nullable, mutable fields, each mapped to the same JSON key for
 * both Gson and Jackson. An instance comes from one of three constructors: the annotated primary
 * constructor for Jackson, a no-argument constructor that fills in defaults, or a tree-map
 * constructor. The tree-map constructor starts from those defaults and then overwrites every
 * scalar field from a Gson LinkedTreeMap. The scalar casts are not guarded, so a missing or
 * wrongly typed value makes that constructor throw, while a bad milestone is only recorded.
 */
package app.quiz.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import com.dalrovia.commons.extensions.AsyncExecutor

/**
 * Property names drop the "is" prefix that several JSON keys carry, and bonusQuestionsUnlocked and
 * unlockBonusQuestions are separate keys, so the annotations alone decide the serialized names.
 */
data class QuizProgress @JsonCreator constructor(

    @SerializedName("isBonusQuestionsUnlocked")
    @JsonProperty("isBonusQuestionsUnlocked")
    var bonusQuestionsUnlocked: Boolean? = false,

    @SerializedName("successRate")
    @JsonProperty("successRate")
    var successRate: Float? = DEFAULT_FLOAT_VALUE,

    @SerializedName("quizStreak")
    @JsonProperty("quizStreak")
    var quizStreak: Long? = DEFAULT_LONG_VALUE,

    @SerializedName("isFinished")
    @JsonProperty("isFinished")
    var finished: Boolean? = false,

    @SerializedName("hearts")
    @JsonProperty("hearts")
    var hearts: Long? = DEFAULT_LONG_VALUE,

    @SerializedName("earnedKnowledgePoints")
    @JsonProperty("earnedKnowledgePoints")
    var earnedKnowledgePoints: Long? = DEFAULT_LONG_VALUE,

    @SerializedName("currentProgress")
    @JsonProperty("currentProgress")
    var currentProgress: Float? = DEFAULT_FLOAT_VALUE,

    @SerializedName("currentMilestone")
    @JsonProperty("currentMilestone")
    var currentMilestone: Milestone? = null,

    @SerializedName("unlockBonusQuestions")
    @JsonProperty("unlockBonusQuestions")
    var unlockBonusQuestions: Boolean? = false,

    @SerializedName("isSessionFinished")
    @JsonProperty("isSessionFinished")
    var sessionFinished: Boolean? = false,

    @SerializedName("numberOfQuestionsInSession")
    @JsonProperty("numberOfQuestionsInSession")
    var numberOfQuestionsInSession: Long? = DEFAULT_LONG_VALUE,

    @SerializedName("remainingReviewQuestions")
    @JsonProperty("remainingReviewQuestions")
    var remainingReviewQuestions: Long? = DEFAULT_LONG_VALUE,

    @SerializedName("reviewedQuestionInSession")
    @JsonProperty("reviewedQuestionInSession")
    var reviewedQuestionInSession: Long? = DEFAULT_LONG_VALUE

) {

    companion object {

        /**
         * Shared by the parameter defaults and the no-argument constructor, so both start counters
         * and rates at zero.
         */
        private const val DEFAULT_FLOAT_VALUE = 0.0f

        private const val DEFAULT_LONG_VALUE = 0L
    }

    // Arguments are positional and must follow declaration order; the third value goes to
    // quizStreak and the eighth, null, to currentMilestone.
    constructor() : this(
        false,
        DEFAULT_FLOAT_VALUE,
        DEFAULT_LONG_VALUE,
        false,
        DEFAULT_LONG_VALUE,
        DEFAULT_LONG_VALUE,
        DEFAULT_FLOAT_VALUE,
        null,
        false,
        false,
        DEFAULT_LONG_VALUE,
        DEFAULT_LONG_VALUE,
        DEFAULT_LONG_VALUE
    )

    // Builds from a Gson tree map, where all numbers arrive as Double
    @Throws(ClassCastException::class)
    constructor(treeMap: LinkedTreeMap<String, Any>) : this() {

        // Keys read here are the JSON names, not the Kotlin property names, so renaming a key must
        // change both the annotation and this lookup.
        finished = treeMap["isFinished"] as Boolean

        // toLong truncates toward zero, so a stored 3.9 becomes 3 hearts.
        hearts = (treeMap["hearts"] as Double).toLong()

        quizStreak = (treeMap["quizStreak"] as Double).toLong()

        // Narrowing a Double to Float can drop precision in the rate.
        successRate = (treeMap["successRate"] as Double).toFloat()

        sessionFinished = treeMap["isSessionFinished"] as Boolean

        unlockBonusQuestions = treeMap["unlockBonusQuestions"] as Boolean

        currentProgress = (treeMap["currentProgress"] as Double).toFloat()

        bonusQuestionsUnlocked = treeMap["isBonusQuestionsUnlocked"] as Boolean

        earnedKnowledgePoints = (treeMap["earnedKnowledgePoints"] as Double).toLong()

        remainingReviewQuestions = (treeMap["remainingReviewQuestions"] as Double).toLong()

        reviewedQuestionInSession = (treeMap["reviewedQuestionInSession"] as Double).toLong()

        numberOfQuestionsInSession = (treeMap["numberOfQuestionsInSession"] as Double).toLong()

        // An absent or null milestone leaves currentMilestone at the null set by the no-argument
        // constructor.
        val milestoneMap = treeMap["currentMilestone"]

        if (milestoneMap != null) {

            // Only the milestone conversion is wrapped, so one malformed nested object does not
            // discard the scalar values already read.
            try {

                // Type arguments are erased, so this cast checks only that the value is a
                // LinkedTreeMap, not the types of its entries.
                @Suppress("UNCHECKED_CAST")
                val milestone = Milestone(milestoneMap as LinkedTreeMap<String, Any>)

                currentMilestone = milestone

            } catch (e: ClassCastException) {

                // After recording, currentMilestone stays null and construction finishes normally.
                AsyncExecutor.recordException(e)
            }
        }
    }
}
