/*
 * Holds a milestone's id, title, name, order and its lists of rewards, tasks and heroes, mapped to
 * the same JSON keys for Jackson and Gson. The tree-map constructor starts from the defaults and
 * then fills each field from a Gson untyped map. It hands the nested lists to the companion
 * converters, which build Hero, Reward and Task objects one map at a time.
 */
package app.quiz.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

data class Milestone @JsonCreator constructor(
    @JsonProperty("id")
    @SerializedName("id")
    var milestoneId: UUID? = null,
    @JsonProperty("title")
    @SerializedName("title")
    var title: String? = "",
    @JsonProperty("name")
    @SerializedName("name")
    var milestoneName: String? = "",
    @JsonProperty("order")
    @SerializedName("order")
    var order: Long? = 0,
    @JsonProperty("rewards")
    @SerializedName("rewards")
    var rewards: CopyOnWriteArrayList<Reward>? = CopyOnWriteArrayList(),
    @JsonProperty("tasks")
    @SerializedName("tasks")
    var tasks: CopyOnWriteArrayList<Task>? = CopyOnWriteArrayList(),
    @JsonProperty("heroes")
    @SerializedName("heroes")
    var heroes: CopyOnWriteArrayList<Hero>? = CopyOnWriteArrayList()
) {

    @Throws(ClassCastException::class)
    constructor(treeMap: LinkedTreeMap<String, Any>) : this() {

        treeMap["id"]?.let { size ->

            milestoneId = UUID.fromString(size.toString())
        }

        milestoneName = treeMap["name"].toString()

        title = treeMap["title"].toString()

        // Gson's untyped parsing yields JSON numbers as Double, so 3.0 becomes 3 here. A value
        // that is missing or not a Double throws instead.
        order = (treeMap["order"] as Double).toLong()

        // Each absent list key keeps its empty default list. A non-list value fails the cast, and
        // a non-map element throws ClassCastException once the converter loop reaches it.
        @Suppress("UNCHECKED_CAST")
        treeMap["rewards"]?.let {

            rewards = toRewards(it as ArrayList<LinkedTreeMap<String, Any>>)
        }

        @Suppress("UNCHECKED_CAST")
        treeMap["tasks"]?.let {

            tasks = toTasks(it as ArrayList<LinkedTreeMap<String, Any>>)
        }

        @Suppress("UNCHECKED_CAST")
        treeMap["heroes"]?.let {

            heroes = toHeroes(it as ArrayList<LinkedTreeMap<String, Any>>)
        }
    }

    override fun toString(): String {

        return "" +
                "Milestone(" +
                "id=$milestoneId, " +
                "title=$title, " +
                "name=$milestoneName, " +
                "order=$order, " +
                "rewards=$rewards, " +
                "tasks=$tasks, " +
                "heroes=$heroes" +
                ")"
    }

    companion object {

        /**
         * Each converter keeps input order and size, and returns an empty list for an empty input.
         * An exception from any element's constructor propagates, so no partial list is assigned.
         */
        fun toHeroes(what: ArrayList<LinkedTreeMap<String, Any>>):

                CopyOnWriteArrayList<Hero> {

            return CopyOnWriteArrayList<Hero>().apply {

                for (single in what) {

                    add(Hero(single))
                }
            }
        }

        fun toRewards(what: ArrayList<LinkedTreeMap<String, Any>>):

                CopyOnWriteArrayList<Reward> {

            return CopyOnWriteArrayList<Reward>().apply {

                for (single in what) {

                    add(Reward(single))
                }
            }
        }

        fun toTasks(what: ArrayList<LinkedTreeMap<String, Any>>):

                CopyOnWriteArrayList<Task> {

            return CopyOnWriteArrayList<Task>().apply {

                for (single in what) {

                    add(Task(single))
                }
            }
        }
    }
}
