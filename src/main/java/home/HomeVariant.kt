/*
 * Holds one home variant with its title, order, onboarding flag and playlists, built either by
 * Jackson through the annotated primary constructor or from a Gson LinkedTreeMap. The map
 * constructor reads and converts every key first, hands the nested playlist maps to
 * parsePlaylists, and only then assigns the properties.
 */
package home

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import com.valrenix.api.models.content.Playlist
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

data class HomeVariant @JsonCreator constructor(

    @SerializedName("id")
    @JsonProperty("id")
    var id: UUID? = null,

    @SerializedName("isOnboarding")
    @JsonProperty("isOnboarding")
    var isOnboarding: Boolean = false,

    @SerializedName("order")
    @JsonProperty("order")
    var order: Long? = 0,

    @SerializedName("title")
    @JsonProperty("title")
    var title: String? = "",

    @SerializedName("playlists")
    @JsonProperty("playlists")
    var playlists: CopyOnWriteArrayList<Playlist>? = CopyOnWriteArrayList()

) {

    // Builds the model from a Gson tree map, where JSON numbers arrive as Double
    constructor(treeMap: LinkedTreeMap<String, Any>) : this() {

        val title = treeMap["title"].toString()

        val order = (treeMap["order"] as Double).toLong()

        val id = UUID.fromString(treeMap["id"].toString())

        // The cast requires a JSON boolean, so a missing key or a string such as "true" throws
        // instead of falling back to false.
        val onboarding = treeMap["isOnboarding"] as Boolean

        val playlists = parsePlaylists(
            what = treeMap["playlists"] as ArrayList<LinkedTreeMap<String, Any>>
        )

        this.id = id
        this.order = order
        this.title = title
        this.isOnboarding = onboarding
        this.playlists = playlists

    }

    companion object {

        /**
         * Wraps each nested map in a Playlist in input order; an empty list gives an empty
         * CopyOnWriteArrayList, the same type as the playlists property.
         */
        fun parsePlaylists(
            what: ArrayList<LinkedTreeMap<String, Any>>
        ): CopyOnWriteArrayList<Playlist> {

            val data = CopyOnWriteArrayList<Playlist>()

            what.forEach {

                data.add(
                    Playlist(it)
                )
            }

            return data
        }
    }

}
