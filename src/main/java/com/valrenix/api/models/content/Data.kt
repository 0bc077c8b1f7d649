/*
 * Holds cached content state and exposes it as fifteen indexed arguments through ArgumentSource.
 * That state covers home variants and overviews, story and quiz statuses, playlist quiz states,
 * the current playlist, fetch date strings, progress, answer histories and quiz to story links.
 * getCount, getParameterType, matchesArgument and getArgument must all agree on which field each
 * index means. matchesArgument takes an already decoded value for an index, reshapes it where its
 * form varies, replaces the matching field and returns false on failure. getArgument hands each
 * field back and turns category variants into JSON strings. Progress changes go through
 * setProgress, getOrCreateProgress or index 11, and each first copies the old progress into
 * prevProgress.
 */
package com.valrenix.api.models.content

import app.reflect.ArgumentSource
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import com.dalrovia.commons.logging.Console
import home.HomeVariant
import java.lang.reflect.Type
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

// Content information data cache container
data class Data @JsonCreator constructor(

    // All story variants for the home
    @SerializedName("homeVariants")
    @JsonProperty("homeVariants")
    var homeVariants: ConcurrentHashMap<UUID, HomeVariant> = ConcurrentHashMap(),

    // All stories for the home
    @SerializedName("homeOverviews")
    @JsonProperty("homeOverviews")
    var homeOverviews: ConcurrentHashMap<String, HomeOverviews> = ConcurrentHashMap(),

    // The statuses of the stories
    @SerializedName("storyStates")
    @JsonProperty("storyStates")
    var storyStatuses: ConcurrentHashMap<UUID, StoryStatus> = ConcurrentHashMap(),

    // The statuses of the quizzes
    @SerializedName("quizStates")
    @JsonProperty("quizesStates")
    var quizStatuses: ConcurrentHashMap<UUID, QuizStatus> = ConcurrentHashMap(),

    // The statuses of the playlist quizzes
    @SerializedName("playlistQuizStates")
    @JsonProperty("playlistQuizStates")
    var playlistQuizStates: ConcurrentHashMap<UUID, QuizStatus> = ConcurrentHashMap(),

    var homeVariantsByCategory: ConcurrentHashMap<String, CopyOnWriteArrayList<HomeVariant>> =
        ConcurrentHashMap(),

    // Current playlist
    @SerializedName("currentPlaylist")
    @JsonProperty("currentPlaylist")
    var currentPlaylist: CurrentPlaylist? = null,

    // Date of the last story statuses fetch
    @SerializedName("lstStoryStatusesFetchDate")
    @JsonProperty("lstStoryStatusesesFetchDate")
    var lastStoryStatusesFetchDate: String = "",

    // Date of the last quizzes statuses fetch
    @SerializedName("lstQuizesStatusesFetchDate")
    @JsonProperty("lstQuizesStatusesFetchDate")
    var lastQuizesStatusesFetchDate: String = "",

    // Date of the last quizzes statuses fetch for playlist
    @SerializedName("lastPlaylistQuizesStatusesFetchDate")
    @JsonProperty("lstPlaylistQuizesStatusesFetchDate")
    var lastPlaylistQuizesStatusesFetchDate: String = "",

    // Date of the last playlist statuses fetch
    @SerializedName("lastPlaylistStatusesFetchDate")
    @JsonProperty("lstPlaylistStatusesFetchDate")
    var lastPlaylistStatusesFetchDate: String = "",

    // Current user's progress
    @SerializedName("progress")
    @JsonProperty("progress")
    private var progress: Progress? = null,

    // Progress held before the last replacement, not persisted
    @Transient
    private var prevProgress: Progress? = null,

    @SerializedName("quizzesAnswersHistory")
    @JsonProperty("quizzesAnswersHistory")
    var quizzesAnswersHistory: ConcurrentHashMap<String, QuizAnswersHistory> = ConcurrentHashMap(),

    @SerializedName("quizIdStoryMap")
    @JsonProperty("quizIdStoryMap")
    var quizIdStoryMap: ConcurrentHashMap<UUID, UUID> = ConcurrentHashMap(),

    @SerializedName("storyQuizCompletions")
    @JsonProperty("storyQuizCompletions")
    var storyQuizCompletions: ConcurrentHashMap<UUID, Boolean> = ConcurrentHashMap()

) : ArgumentSource<Data> {

    // Return the count of the arguments
    override fun getCount(): Int {

        // Fifteen matches the indexes 0 to 14 used in getParameterType, matchesArgument and
        // getArgument, so adding a field means adding the same new index in all four places.
        return 15
    }

    // Return the type of the argument associated with the index
    override fun getParameterType(index: Int): java.lang.reflect.Type? = when (index) {

        // Each branch builds an anonymous TypeToken subclass so the full generic type, with its
        // key and value types, survives to runtime instead of being erased.
        0 -> object : TypeToken<ConcurrentHashMap<UUID, HomeVariant>>() {}.type
        1 -> object : TypeToken<ConcurrentHashMap<String, HomeOverviews>>() {}.type
        2 -> object : TypeToken<ConcurrentHashMap<UUID, StoryStatus>>() {}.type
        3 -> object : TypeToken<ConcurrentHashMap<UUID, QuizStatus>>() {}.type
        // Index 4 shares the type of index 3 because both hold quiz statuses keyed by UUID.
        4 -> object : TypeToken<ConcurrentHashMap<UUID, QuizStatus>>() {}.type
        // Index 5 is declared as lists of strings rather than HomeVariant because getArgument
        // writes each variant as a JSON string and matchesArgument parses those strings back.
        5 -> object : TypeToken<ConcurrentHashMap<String, ArrayList<String>>>() {}.type
        6 -> object : TypeToken<CurrentPlaylist>() {}.type
        7 -> object : TypeToken<String>() {}.type
        8 -> object : TypeToken<String>() {}.type
        9 -> object : TypeToken<String>() {}.type
        10 -> object : TypeToken<String>() {}.type
        11 -> object : TypeToken<Progress>() {}.type
        12 -> object : TypeToken<ConcurrentHashMap<String, QuizAnswersHistory>>() {}.type
        13 -> object : TypeToken<ConcurrentHashMap<UUID, UUID>>() {}.type
        14 -> object : TypeToken<ConcurrentHashMap<UUID, Boolean>>() {}.type

        else -> null
    }


    // Return the type class of the class
    override fun getType(): Class<Data> {

        return Data::class.java
    }

    override fun isOpen(): Boolean = true

    override fun isClosed(): Boolean = true


    // The replaced value moves into prevProgress, so two calls in a row with A then B leave
    // progress as B and prevProgress as A.
    fun setProgress(progressToPut: Progress) {

        prevProgress = this.progress
        progress = progressToPut
    }

    // Stays null until setProgress, getOrCreateProgress, index 11 of matchesArgument or the
    // constructor supplies a value.
    fun readProgress(): Progress? = progress

    fun readPrevProgress(): Progress? {

        return prevProgress
    }

    fun getOrCreateProgress(): Progress? {

        // An existing progress is returned at once, and prevProgress is left untouched in that
        // case.
        progress?.let { progressValue -> return progressValue }

        // This point is reached only when progress is null, so prevProgress is cleared to null
        // here. The new empty Progress is stored, so later calls return the same instance.
        prevProgress = progress
        progress = Progress()

        return progress
    }

    // Reads story quiz completion flags from a map or from a list of entry maps
    @Suppress("UNCHECKED_CAST")
    private fun parseStoryQuizCompletions(data: Any?): ConcurrentHashMap<UUID, Boolean> {
        // The result is never null, even for null or unsupported input. Entries that fail a check
        // are dropped one by one instead of failing the whole load.
        val result = ConcurrentHashMap<UUID, Boolean>()
        if (data == null) return result

        // Input that is neither a map nor a collection matches no branch and yields the empty map.
        when (data) {
            is Map<*, *> -> {
                data.entries.forEach { entry ->
                    val key = entry.key
                    val value = entry.value
                    // A key that is neither a UUID nor valid UUID text gives null, and that entry
                    // is skipped.
                    val uuid = toUuid(key)
                    // A number counts as completed when its integer part is non-zero, so 2.7 gives
                    // true and 0.5 gives false. A string is read strictly as "true" or "false"
                    // first, then as an integer, so "1" gives true and "abc" gives false.
                    val completed = when (value) {
                        is Boolean -> value
                        is Number -> value.toInt() != 0
                        is String -> value.toBooleanStrictOrNull() ?: ((value.toIntOrNull() ?: 0) != 0)
                        else -> null
                    }
                    // Value types outside Boolean, Number and String give null, so the entry is
                    // left out.
                    if (uuid != null && completed != null) {
                        result[uuid] = completed
                    }
                }
            }
            is Collection<*> -> {
                // Only map items are read, using their storyId and completed keys; items of any
                // other type are ignored.
                data.forEach { item ->
                    if (item is Map<*, *>) {
                        val storyId = toUuid(item["storyId"])
                        val completedValue = item["completed"]
                        val completed = when (completedValue) {
                            is Boolean -> completedValue
                            is Number -> completedValue.toInt() != 0
                            is String -> completedValue.toBooleanStrictOrNull() ?: ((completedValue.toIntOrNull() ?: 0) != 0)
                            else -> null
                        }
                        if (storyId != null && completed != null) {
                            // A later item with the same storyId overwrites an earlier one.
                            result[storyId] = completed
                        }
                    }
                }
            }
        }

        return result
    }

    // Reads quiz states from a map, a list or a single object
    private fun parseQuizStates(data: Any?): ConcurrentHashMap<UUID, QuizStatus> {
        val result = ConcurrentHashMap<UUID, QuizStatus>()
        if (data == null) return result

        // The local helper writes into result. An explicit key wins, and when the key is null the
        // status's own storyId becomes the key, so list items need no separate key.
        fun putQuizState(key: UUID?, value: QuizStatus?) {
            val resolvedKey = key ?: value?.storyId
            // A status with neither a usable key nor a storyId is dropped.
            if (resolvedKey != null && value != null) {
                result[resolvedKey] = value
            }
        }

        // An already built QuizStatus passes through, and any map form goes to toQuizStateFromMap;
        // both map branches call the same converter.
        fun toQuizState(raw: Any?): QuizStatus? = when (raw) {
            null -> null
            is QuizStatus -> raw
            is LinkedTreeMap<*, *> -> toQuizStateFromMap(raw)
            is Map<*, *> -> toQuizStateFromMap(raw)
            else -> null
        }

        when (data) {
            is Map<*, *> -> {
                // When a map key is not a valid UUID, the status's storyId is used instead. For
                // example, key "abc" with storyId S stores the status under S.
                data.entries.forEach { entry ->
                    val quizState = toQuizState(entry.value)
                    putQuizState(toUuid(entry.key), quizState)
                }
            }
            is Collection<*> -> {
                // List items carry no key, so every status read here is stored under its own
                // storyId.
                data.forEach { item ->
                    when (item) {
                        is QuizStatus -> putQuizState(item.storyId, item)
                        is Map<*, *> -> putQuizState(null, toQuizState(item))
                        else -> putQuizState(null, toQuizState(item))
                    }
                }
            }
            is QuizStatus -> putQuizState(data.storyId, data)
            else -> {
                // Fallback: include any parseable object representation.
                putQuizState(null, toQuizState(data))
            }
        }

        return result
    }

    // Reads quiz to story links from a map, a list of entry maps or a list of pairs
    private fun parseQuizIdStoryMap(data: Any?): ConcurrentHashMap<UUID, UUID> {
        val result = ConcurrentHashMap<UUID, UUID>()
        if (data == null) return result

        // Three shapes are read: a map from quiz id to story id, a list of maps with quizId and
        // storyId keys, and a list of Pair values. Anything else yields an empty map.
        when (data) {
            is Map<*, *> -> {
                data.entries.forEach { entry ->
                    val quizId = toUuid(entry.key)
                    val storyId = toUuid(entry.value)
                    // Both ids must parse, and an entry with only one valid id is skipped.
                    if (quizId != null && storyId != null) {
                        result[quizId] = storyId
                    }
                }
            }
            is Collection<*> -> {
                data.forEach { item ->
                    when (item) {
                        is Map<*, *> -> {
                            val quizId = toUuid(item["quizId"])
                            val storyId = toUuid(item["storyId"])
                            if (quizId != null && storyId != null) {
                                result[quizId] = storyId
                            }
                        }
                        is Pair<*, *> -> {
                            // A Pair's first value is taken as the quiz id and its second as the
                            // story id.
                            val quizId = toUuid(item.first)
                            val storyId = toUuid(item.second)
                            if (quizId != null && storyId != null) {
                                result[quizId] = storyId
                            }
                        }
                    }
                }
            }
        }

        return result
    }


    // Accepts a UUID or its string form, anything else gives null
    @Suppress("UNCHECKED_CAST")
    private fun toUuid(value: Any?): UUID? {
        // UUID.fromString throws IllegalArgumentException on malformed text, so "not-a-uuid"
        // becomes null here. One bad key therefore does not abort a whole parse.
        return when (value) {
            is UUID -> value
            is String -> try { UUID.fromString(value) } catch (e: IllegalArgumentException) { null }
            else -> null
        }
    }

    // Builds a quiz status from the string keyed, non-null entries of the map
    @Suppress("UNCHECKED_CAST")
    private fun toQuizStateFromMap(data: Map<*, *>): QuizStatus? {
        if (data.isEmpty()) return null

        // Copies into a String-keyed LinkedTreeMap, the map type the QuizStatus constructor below
        // takes. Entries with non-String keys or null values are left out.
        val gsonMap = LinkedTreeMap<String, Any>()
        data.entries.forEach { (key, value) ->
            if (key is String && value != null) {
                gsonMap[key] = value
            }
        }

        // If filtering removed every entry, for example in a map keyed only by numbers, there is
        // nothing to build from.
        if (gsonMap.isEmpty()) return null

        // A failure in the constructor is logged and returned as null, which the caller treats as
        // a dropped entry.
        return try {
            QuizStatus(gsonMap)
        } catch (e: Exception) {
            Console.error(e)
            null
        }
    }

    // Converts items stored in the old object format into home variants
    @Suppress("UNCHECKED_CAST")
    private fun convertToVariantList(items: Collection<*>): CopyOnWriteArrayList<HomeVariant> {
        // Items arrive either already typed or as LinkedTreeMap, the form Gson gives JSON objects
        // read without a target class.
        val result = CopyOnWriteArrayList<HomeVariant>()
        // The counters only feed the summary log at the end.
        var directAdds = 0
        var converted = 0

        items.forEach { item ->
            when (item) {
                is HomeVariant -> {
                    result.add(item)
                    directAdds++
                }
                is LinkedTreeMap<*, *> -> {
                    try {
                        // A LinkedTreeMap is written back to JSON and read with the HomeVariant
                        // class, so Gson applies HomeVariant's own field mapping.
                        val gson = Gson()
                        val jsonString = gson.toJson(item)
                        val homeVariant = gson.fromJson(jsonString, HomeVariant::class.java)
                        if (homeVariant != null) {
                            result.add(homeVariant)
                            converted++
                        }
                    } catch (e: Exception) {
                        Console.error(
                            e,
                            "DATA_CACHE_DEBUG :: Failed to convert LinkedTreeMap: ${e.message}"
                        )
                    }
                }
                else -> {
                    // Items of any other type, including null, are logged and left out of the
                    // result.
                    Console.warning(
                        "DATA_CACHE_DEBUG :: Unknown item type in list: ${item?.javaClass?.name}"
                    )
                }
            }
        }

        // For example, two typed items and three maps that all convert log direct=2, converted=3,
        // total=5.
        Console.log("DATA_CACHE_DEBUG :: Converted list: direct=$directAdds, converted=$converted, total=${result.size}")
        return result
    }

    // This method matches the argument with the index for value wrapping based on its type
    override fun matchesArgument(index: Int, value: Any?): Boolean {

        // A null value skips every branch, and the method returns true below without changing any
        // field.
        value?.let { thatValue ->

            return when (index) {

                0 -> {

                    try {
                        Console.log("DATA_CACHE_DEBUG :: === PARTITION 0 (homeVariants) DESERIALIZATION ===")
                        Console.log("DATA_CACHE_DEBUG :: Data type: ${thatValue.javaClass.name}")

                        // Log first entry to see what type we're getting
                        if (thatValue is Map<*, *>) {
                            // Only the first entry is logged, to show which key and value classes
                            // the decoder produced.
                            Console.log("DATA_CACHE_DEBUG :: Data is Map, size=${thatValue.size}")
                            val firstEntry = thatValue.entries.firstOrNull()
                            if (firstEntry != null) {
                                Console.log("DATA_CACHE_DEBUG :: First key type: ${firstEntry.key?.javaClass?.name}")
                                Console.log("DATA_CACHE_DEBUG :: First value type: ${firstEntry.value?.javaClass?.name}")
                                Console.log("DATA_CACHE_DEBUG :: First value is HomeVariant? ${firstEntry.value is HomeVariant}")
                                Console.log("DATA_CACHE_DEBUG :: First value is LinkedTreeMap? ${firstEntry.value is LinkedTreeMap<*, *>}")
                            }
                        }

                        // The field is replaced with a fresh map before the cast, so a failed cast
                        // leaves it empty instead of holding older data. Generic types are erased,
                        // so only the ConcurrentHashMap class is checked, and the logs report the
                        // actual element classes.
                        homeVariants = ConcurrentHashMap()
                        homeVariants.putAll(thatValue as ConcurrentHashMap<UUID, HomeVariant>)

                        Console.log("DATA_CACHE_DEBUG :: Successfully loaded ${homeVariants.size} homeVariants")
                        Console.log("DATA_CACHE_DEBUG :: First variant after putAll type: ${homeVariants.values.firstOrNull()?.javaClass?.name}")
                        true

                    } catch (e: Exception) {
                        // Any exception, such as a ClassCastException for a map of another class,
                        // is logged and reported as false.
                        Console.error(e, "DATA_CACHE_DEBUG :: EXCEPTION in partition 0: ${e.message}")
                        Console.error(e)
                        false
                    }
                }

                1 -> {

                    try {

                        // Same order as index 0: reset first, then cast and copy, so a value of
                        // another map class leaves the field empty.
                        homeOverviews = ConcurrentHashMap()
                        homeOverviews.putAll(thatValue as ConcurrentHashMap<String, HomeOverviews>)

                        true

                    } catch (e: Exception) {

                        Console.error(e)

                        false
                    }
                }

                2 -> {

                    try {

                        // Same reset, cast and copy order as indexes 0 and 1.
                        storyStatuses = ConcurrentHashMap()
                        storyStatuses.putAll(thatValue as ConcurrentHashMap<UUID, StoryStatus>)

                        true

                    } catch (e: Exception) {

                        Console.error(e)

                        false
                    }
                }

                3 -> {

                    try {

                        // Index 3 goes through parseQuizStates, so a map, a list or a single
                        // status is accepted, and bad entries are dropped instead of failing the
                        // index.
                        quizStatuses = parseQuizStates(thatValue)

                        true

                    } catch (e: Exception) {

                        Console.error(e)

                        false
                    }
                }

                4 -> {

                    try {

                        // Index 4 uses a plain cast, so only a ConcurrentHashMap value is
                        // accepted.
                        playlistQuizStates = ConcurrentHashMap()
                        playlistQuizStates.putAll(thatValue as ConcurrentHashMap<UUID, QuizStatus>)

                        true

                    } catch (e: Exception) {

                        Console.error(e)

                        false
                    }
                }

                5 -> {

                    try {

                        Console.log("DATA_CACHE_DEBUG :: === PARTITION 5 (homeVariantsByCategory) DESERIALIZATION ===")
                        Console.log("DATA_CACHE_DEBUG :: Data type: ${thatValue.javaClass.name}")

                        // Cleared before reading, so no category from an earlier load survives. A
                        // value that is not a map leaves it empty but still returns true.
                        homeVariantsByCategory = ConcurrentHashMap()

                        val gson = Gson()

                        if (thatValue is Map<*, *>) {
                            Console.log("DATA_CACHE_DEBUG :: Processing map with ${thatValue.size} entries")

                            thatValue.entries.forEach { entry ->

                                val key = entry.key
                                val value = entry.value

                                // Entries with non-String keys are skipped without a log line.
                                if (key is String) {
                                    when (value) {
                                        is ArrayList<*> -> {
                                            val firstItem = value.firstOrNull()
                                            val itemCount = value.size
                                            Console.log("DATA_CACHE_DEBUG :: Found ArrayList for key '$key' with $itemCount items, first type: ${firstItem?.javaClass?.name}")

                                            // The first item alone decides how the whole list is
                                            // read. Strings are the form written by getArgument
                                            // index 5, while maps or typed variants take the
                                            // object path. An empty list has a null first item and
                                            // lands in the warning branch, so that category is not
                                            // loaded.
                                            when (firstItem) {
                                                is String -> {
                                                    Console.log("DATA_CACHE_DEBUG :: Loading from JSON string format")
                                                    val startTime = System.currentTimeMillis()
                                                    val variants = CopyOnWriteArrayList<HomeVariant>()
                                                    value.forEach { item ->
                                                        if (item is String) {
                                                            try {
                                                                // Timing for a single variant is logged only when
                                                                // its parse takes more than 5 ms.
                                                                val singleStartTime = System.currentTimeMillis()
                                                                val homeVariant = gson.fromJson(
                                                                    item,
                                                                    HomeVariant::class.java
                                                                )
                                                                val singleDuration =
                                                                    System.currentTimeMillis() - singleStartTime
                                                                if (singleDuration > 5) {
                                                                    Console.log("DESER_PERF :: Single variant took ${singleDuration}ms")
                                                                }
                                                                if (homeVariant != null) {
                                                                    variants.add(homeVariant)
                                                                }
                                                            } catch (e: Exception) {
                                                                Console.error(
                                                                    e,
                                                                    "DATA_CACHE_DEBUG :: Failed to parse JSON: ${e.message}"
                                                                )
                                                            }
                                                        }
                                                    }
                                                    val duration =
                                                        System.currentTimeMillis() - startTime
                                                    Console.log("DESER_PERF :: Category '$key': Deserialized ${variants.size} variants in ${duration}ms")
                                                    // Every insertion in this load checks for a
                                                    // non-empty list, so a category that yields no
                                                    // variants is not stored.
                                                    if (variants.isNotEmpty()) {
                                                        homeVariantsByCategory[key] = variants
                                                    }
                                                    Console.log("DATA_CACHE_DEBUG :: Loaded ${variants.size} variants from JSON strings")
                                                }
                                                is LinkedTreeMap<*, *>, is HomeVariant -> {
                                                    Console.log("DATA_CACHE_DEBUG :: Loading from old object format, converting...")
                                                    // The cast only changes the static type;
                                                    // convertToVariantList checks each item on its own.
                                                    val converted =
                                                        convertToVariantList(value as ArrayList<Any>)
                                                    if (converted.isNotEmpty()) {
                                                        homeVariantsByCategory[key] = converted
                                                    }
                                                }
                                                else -> {
                                                    Console.warning("DATA_CACHE_DEBUG :: Unknown ArrayList item type: ${firstItem?.javaClass?.name}")
                                                }
                                            }
                                        }
                                        is CopyOnWriteArrayList<*> -> {
                                            // A CopyOnWriteArrayList goes through
                                            // convertToVariantList whatever its first item is.
                                            Console.log("DATA_CACHE_DEBUG :: Found CopyOnWriteArrayList for key '$key', converting...")
                                            val converted =
                                                convertToVariantList(value as CopyOnWriteArrayList<Any>)
                                            if (converted.isNotEmpty()) {
                                                homeVariantsByCategory[key] = converted
                                            }
                                        }
                                        else -> {
                                            Console.warning("DATA_CACHE_DEBUG :: Unknown value type for key '$key': ${value?.javaClass?.name}")
                                        }
                                    }
                                }
                            }
                        }

                        // The count covers only categories that passed the non-empty check.
                        Console.log("DATA_CACHE_DEBUG :: Successfully loaded homeVariantsByCategory with ${homeVariantsByCategory.size} categories")
                        homeVariantsByCategory.entries.forEach { entry ->
                            Console.log("DATA_CACHE_DEBUG :: Category '${entry.key}': ${entry.value.size} variants")
                        }

                        true

                    } catch (e: Exception) {
                        Console.error(
                            e,
                            "DATA_CACHE_DEBUG :: EXCEPTION in partition 5: ${e.message}"
                        )
                        Console.error(e)
                        false
                    }
                }

                6 -> {
                    try {
                        Console.log("PARTITION_6_LOAD :: === PARTITION 6 (currentPlaylist) DESERIALIZATION ===")
                        Console.log("PARTITION_6_LOAD :: Data type: ${thatValue.javaClass.name}")

                        // A CurrentPlaylist is used as it is, and a LinkedTreeMap goes to
                        // CurrentPlaylist's map constructor.
                        currentPlaylist = when (thatValue) {
                            is CurrentPlaylist -> {
                                Console.log("PARTITION_6_LOAD :: Data is already CurrentPlaylist object")
                                thatValue
                            }
                            is LinkedTreeMap<*, *> -> {
                                Console.log("PARTITION_6_LOAD :: Data is LinkedTreeMap - using constructor to deserialize")
                                CurrentPlaylist(thatValue as LinkedTreeMap<String, Any>)
                            }
                            else -> {
                                Console.warning("PARTITION_6_LOAD :: Unexpected data type: ${thatValue.javaClass.name}")
                                // This return leaves matchesArgument itself with false, skipping
                                // the success log, and currentPlaylist keeps its old value.
                                return false
                            }
                        }

                        // Safe calls mean a null playlist or quiz shows as "null" in the log
                        // instead of throwing.
                        Console.log("PARTITION_6_LOAD :: Successfully loaded currentPlaylist: playlist=${currentPlaylist?.playlist?.id}, quiz=${currentPlaylist?.quiz?.id}")

                        true
                    } catch (e: Exception) {
                        Console.error(
                            "PARTITION_6_LOAD :: EXCEPTION during deserialization: ${e.message}",
                            e
                        )
                        Console.error(e)
                        false
                    }
                }

                7 -> {

                    try {

                        // A non-String value throws ClassCastException before the assignment, so
                        // the old date stays and false is returned; indexes 8 to 10 work the same
                        // way.
                        lastStoryStatusesFetchDate = thatValue as String

                        true

                    } catch (e: Exception) {

                        Console.error(e)

                        false
                    }
                }

                8 -> {

                    try {

                        lastQuizesStatusesFetchDate = thatValue as String

                        true

                    } catch (e: Exception) {

                        Console.error(e)

                        false
                    }
                }

                9 -> {

                    try {

                        lastPlaylistQuizesStatusesFetchDate = thatValue as String

                        true

                    } catch (e: Exception) {

                        Console.error(e)

                        false
                    }
                }

                10 -> {

                    try {

                        lastPlaylistStatusesFetchDate = thatValue as String

                        true

                    } catch (e: Exception) {

                        Console.error(e)

                        false
                    }
                }

                11 -> {

                    try {

                        // prevProgress is updated in both branches before progress changes, the
                        // same as in setProgress.
                        if (thatValue is Progress) {

                            prevProgress = progress
                            progress = thatValue

                        } else {

                            prevProgress = progress
                            // Any value that is not a Progress must be a LinkedTreeMap. Another
                            // type fails the cast after prevProgress was already overwritten, so
                            // prevProgress then equals the unchanged progress.
                            progress = Progress(thatValue as LinkedTreeMap<String, Any>)
                        }

                        true

                    } catch (e: Exception) {
                        Console.error(e)
                        false
                    }
                }

                12 -> {

                    try {

                        // Same reset, cast and copy order as indexes 0 to 2.
                        quizzesAnswersHistory = ConcurrentHashMap()
                        quizzesAnswersHistory.putAll(thatValue as ConcurrentHashMap<String, QuizAnswersHistory>)
                        true

                    } catch (e: Exception) {
                        Console.error(e)
                        false
                    }
                }

                13 -> {

                    try {

                        // parseQuizIdStoryMap accepts map, entry list and pair list shapes, so
                        // unreadable entries shrink the map instead of failing the index.
                        quizIdStoryMap = parseQuizIdStoryMap(thatValue)
                        true

                    } catch (e: Exception) {
                        Console.error(e)
                        false
                    }
                }

                14 -> {

                    try {

                        // Returns true even when no entry could be read, leaving an empty map.
                        storyQuizCompletions = parseStoryQuizCompletions(thatValue)
                        true

                    } catch (e: Exception) {
                        Console.error(e)
                        false
                    }
                }

                else -> false
            }
        }

        // Reached only for a null value; every non-null value returns from the when above, and
        // unknown indexes give false there.
        return true
    }

    // This method gets an argument based on its index
    override fun getArgument(index: Int): Any? = when (index) {

        // Indexes 0 to 4 and 7 to 14 return the field objects themselves, so later changes to
        // those maps are visible through the returned value.
        0 -> {
            homeVariants
        }

        1 -> {
            homeOverviews
        }

        2 -> {
            storyStatuses
        }

        3 -> {
            quizStatuses
        }

        4 -> {
            playlistQuizStates
        }

        5 -> {

            // Index 5 is the only value converted on the way out: each category's variants become
            // a list of JSON strings, the form matchesArgument index 5 reads. For example,
            // categories holding 3 and 4 variants give lists of 3 and 4 strings and a
            // totalVariants of 7.
            val gson = Gson()
            val result = ConcurrentHashMap<String, ArrayList<String>>()

            val startTime = System.currentTimeMillis()
            // Iterating a ConcurrentHashMap and CopyOnWriteArrayList does not throw when other
            // threads change them meanwhile. A save taken during such changes may or may not
            // include them.
            homeVariantsByCategory.entries.forEach { entry ->
                val key = entry.key
                val variants = entry.value
                val jsonArray = ArrayList<String>()
                variants.forEach { variant ->
                    jsonArray.add(gson.toJson(variant))
                }
                result[key] = jsonArray
            }
            val duration = System.currentTimeMillis() - startTime
            val categoryCount = homeVariantsByCategory.size
            val totalVariants = homeVariantsByCategory.values.sumOf { it.size }
            Console.log("SAVE_PERF :: SAVE partition 5: $categoryCount categories, $totalVariants total variants, took ${duration}ms | Thread: ${Thread.currentThread().name}")

            result
        }

        6 -> {
            // Only logs here; the returned value is the currentPlaylist field itself, which may be
            // null.
            Console.log("PARTITION_6_SAVE :: Saving currentPlaylist to disk: playlist=${currentPlaylist?.playlist?.id}, quiz=${currentPlaylist?.quiz?.id} | Thread: ${Thread.currentThread().name}")
            currentPlaylist
        }

        7 -> {
            lastStoryStatusesFetchDate
        }

        8 -> {
            lastQuizesStatusesFetchDate
        }

        9 -> {
            lastPlaylistQuizesStatusesFetchDate
        }

        10 -> {
            lastPlaylistStatusesFetchDate
        }

        11 -> {
            // Only the current progress is handed out; prevProgress is never one of the indexed
            // arguments.
            progress
        }

        12 -> {
            quizzesAnswersHistory
        }

        13 -> {
            quizIdStoryMap
        }

        14 -> {
            storyQuizCompletions
        }

        else -> null
    }
}
