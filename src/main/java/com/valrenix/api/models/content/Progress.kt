/*
 * Holds a learner's progress snapshot, built by Gson or Jackson from JSON, or from a Gson
 * LinkedTreeMap when the payload arrives untyped. Hearts are kept in a private AtomicLong and are
 * reached only through fetch, set and count methods. Fetch and set run either on a caller-supplied
 * ThreadPoolExecutor or synchronously on the calling thread, and both report through a
 * ResultHandler. A set that changes the stored value also sends an app-wide broadcast with
 * HEARTS_VALUE_SET_ACTION.
 */
package com.valrenix.api.models.content

import android.content.Intent
import app.async.ResultHandler
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.logging.Console
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicLong

/**
 * Every field is nullable, so a partial payload still deserializes; only hearts falls back to 5
 * when it is absent.
 */
data class Progress @JsonCreator constructor(

        @field:SerializedName("dailyStreaks")
        @JsonProperty("dailyStreaks")
        val dailyStreaks: List<DailyStreak>? = null,

        @field:SerializedName("daysInStreak")
        @JsonProperty("daysInStreak")
        val daysInStreak: Long? = null,

        @field:SerializedName("hearts")
        @JsonProperty("hearts")
        private var hearts: AtomicLong? = AtomicLong(5),

        @field:SerializedName("jokers")
        @JsonProperty("jokers")
        val jokers: Long? = null,

        @field:SerializedName("knowledgePoints")
        @JsonProperty("knowledgePoints")
        val knowledgePoints: Long? = null,

        @field:SerializedName("levelPointsFrom")
        @JsonProperty("levelPointsFrom")
        val levelPointsFrom: Long? = null,

        @field:SerializedName("levelPointsTo")
        @JsonProperty("levelPointsTo")
        val levelPointsTo: Long? = null,

        @field:SerializedName("heartAvailableAt")
        @JsonProperty("heartAvailableAt")
        val heartAvailableAt: String? = null,

        @field:SerializedName("levelName")
        @JsonProperty("levelName")
        val levelName: String? = null,

        @field:SerializedName("knowledgePointsLevel")
        @JsonProperty("knowledgePointsLevel")
        val knowledgePointsLevel: Long? = null

) {

        // No-argument form starts the streak at zero days
        constructor() : this(daysInStreak = 0)

        /**
         * Gson stores JSON numbers in a LinkedTreeMap as Double, so each one is cast and then
         * truncated. Every numeric key except hearts, and the dailyStreaks list, must be present,
         * or the cast throws.
         */
        constructor(treeMap: LinkedTreeMap<String, Any>) : this(
                levelName = treeMap["levelName"]?.toString(),
                jokers = (treeMap["jokers"] as Double).toLong(),
                heartAvailableAt = treeMap["heartAvailableAt"]?.toString(),
                daysInStreak = (treeMap["daysInStreak"] as Double).toLong(),
                levelPointsTo = (treeMap["levelPointsTo"] as Double).toLong(),
                levelPointsFrom = (treeMap["levelPointsFrom"] as Double).toLong(),
                knowledgePoints = (treeMap["knowledgePoints"] as Double).toLong(),
                knowledgePointsLevel = (treeMap["knowledgePointsLevel"] as Double).toLong(),
                dailyStreaks = parseDailyStreaks(treeMap["dailyStreaks"] as ArrayList<LinkedTreeMap<String, Any>>)) {

                // An absent hearts key gives 0 rather than the default 5; for example, 3.0 becomes
                // 3.
                val h = (treeMap["hearts"] as Double?)?.toLong() ?: 0

                if (hearts == null) {

                        hearts = AtomicLong(5)
                }
                Console.log("$LOG_TAG SET :: Init to = $h")

                // This overwrites the default 5 that the primary constructor placed in hearts.
                hearts?.set(h)
        }

        companion object {

                const val LOG_TAG: String = "LIFE :: HEARTS ::"
                /**
                 * This is the broadcast action sent by applyHearts, and only when the stored value
                 * actually changes.
                 */
                const val HEARTS_VALUE_SET_ACTION: String = "Progress.Hearts.Value.Set"

                private fun runLoadHearts(

                        progress: Progress, callback: ResultHandler<Long>

                ) {

                        loadHearts(progress, callback)
                }

                /**
                 * A null hearts is repaired to 5 before reading, so the callback always receives a
                 * number.
                 */
                private fun loadHearts(
                        progress: Progress,
                        callback: ResultHandler<Long>
                ) {

                        if (progress.hearts == null) {

                                progress.hearts = AtomicLong(5)
                        }
                        callback.onSuccess(progress.hearts?.get() ?: 5)
                }

                private fun runApplyHearts(

                        progress: Progress, hearts: Long,
                        from: String, callback: ResultHandler<Long>

                ) {

                        applyHearts(progress, hearts, from, callback)
                }

                private fun applyHearts(

                        progress: Progress, hearts: Long,
                        from: String, callback: ResultHandler<Long>
                ) {

                        // Elvis binds tighter than !=, so this compares the stored value, or 0,
                        // with the new value. For example, stored 5 and new 5 gives false, while
                        // new 4 gives true.
                        val d = progress.hearts?.get() ?: 0 != hearts

                        Console.log("$LOG_TAG SET :: Set to = $hearts, From = $from")

                        progress.hearts?.set(hearts)
                        callback.onSuccess(progress.hearts?.get() ?: 0)

                        // The callback has already run with the new value, so listeners react
                        // after the caller has been told.
                        if (d) {

                                BaseApplication.takeContext().sendBroadcast(Intent(HEARTS_VALUE_SET_ACTION))
                        }
                }

                /**
                 * Converts each map into a DailyStreak, keeping the input order; an empty list
                 * yields an empty list.
                 */
                fun parseDailyStreaks(what: ArrayList<LinkedTreeMap<String, Any>>): List<DailyStreak> {

                        val ret = mutableListOf<DailyStreak>()

                        what.forEach {

                                ret.add(DailyStreak(it))
                        }

                        return ret
                }
        }

        fun fetchHearts(callback: ResultHandler<Long>) {

                fetchHeartsOn(null, callback)
        }

        /**
         * With an executor, the load is queued and the callback fires on a pool thread. With null,
         * the load and the callback run on this thread.
         */
        fun fetchHeartsOn(

                executor: ThreadPoolExecutor?, callback: ResultHandler<Long>

        ) {

                try {

                        executor?.execute { runLoadHearts(this, callback) }

                        if (executor == null) {

                                loadHearts(this, callback)
                        }

                } catch (e: Throwable) {

                        // This catches a rejected execute, or an exception thrown synchronously
                        // when there is no executor. A failure inside a queued task does not reach
                        // this handler.
                        callback.onError(e)
                }
        }

        fun setHearts(from: String, value: Long, callback: ResultHandler<Long>) {

                setHeartsOn(from, value, null, callback)
        }

        /**
         * Follows the same executor rules as fetchHeartsOn, so calls without an executor complete
         * before the method returns.
         */
        fun setHeartsOn(

                from: String, value: Long,
                executor: ThreadPoolExecutor?,
                callback: ResultHandler<Long>
        ) {

                try {

                        executor?.execute { runApplyHearts(this, value, from, callback) }

                        if (executor == null) {

                                applyHearts(this, value, from, callback)
                        }

                } catch (e: Throwable) {

                        callback.onError(e)
                }
        }

        /**
         * This reads without a callback or a thread hop and returns 0 when hearts is null.
         */
        fun getHeartsCount(): Long {

                return hearts?.get() ?: 0
        }
}
