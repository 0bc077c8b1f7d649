/*
 * Models a playlist that Jackson or Gson can fill through the annotated primary constructor, or
 * that can be built from an untyped Gson LinkedTreeMap through the secondary constructor. The map
 * constructor starts from the primary defaults and overwrites only the keys present. It hands the
 * nested quiz map to PlaylistQuiz and each story map to Story through the companion helpers.
 * storiesList just exposes stories again and is kept out of Jackson output.
 */
package com.valrenix.api.models.content

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import java.util.ArrayList
import java.util.UUID

data class  Playlist
@JsonCreator constructor(@JsonProperty("id") @SerializedName ("id") var id       : UUID? = null,
       @JsonProperty("title") @SerializedName ("title") var title           : String?           = "",
       @JsonProperty("order") @SerializedName ("order") var order           : Long?             = 0,
       @JsonProperty("quiz") @SerializedName ("quiz") var quiz            : PlaylistQuiz?      = null,
       @JsonProperty("stories") @SerializedName ("stories") var stories         : List<Story>?       = emptyList(),
       @JsonProperty("courseId") @SerializedName ("courseId") var courseId: UUID? = null){


       // The name the home screens read the stories under; not part of the JSON.
       @get:JsonIgnore val storiesList: List<Story>? get() = stories

       // A missing or null key keeps its default: title "", order 0, stories empty, and id, quiz
       // and courseId null. A value of the wrong type throws ClassCastException, and a malformed
       // id or courseId makes UUID.fromString throw IllegalArgumentException.
       @Throws(ClassCastException::class)
       constructor(treeMap: LinkedTreeMap<String, Any>) : this(){
              if(treeMap["title"] != null)
                     this.title = treeMap["title"].toString()
              if(treeMap["order"] != null)
                     // The number must be a Double and is truncated, so 3.0 gives 3 and 2.7 gives
                     // 2.
                     this.order = (treeMap["order"] as Double).toLong()
              if(treeMap["id"] != null)
                     this.id = UUID.fromString(treeMap["id"].toString())
              if(treeMap["quiz"] != null){
                     this.quiz = createQuiz(treeMap["quiz"] as LinkedTreeMap<String, Any>)
              }
              if(treeMap["stories"] != null){
                     // This cast does not check the element type, so an element that is not a map
                     // fails with ClassCastException once createStories reaches it.
                     this.stories = createStories(treeMap["stories"] as ArrayList<LinkedTreeMap<String,Any>>)
              }
              if(treeMap["courseId"] != null)
                     this.courseId = UUID.fromString(treeMap["courseId"].toString())
       }

       companion object {
              fun createQuiz(what : LinkedTreeMap<String, Any>) : PlaylistQuiz {
                     return PlaylistQuiz(what)
              }

              /**
               * Keeps the input order, making one Story per map, and returns an empty list for an
               * empty input.
               */
              fun createStories(what : ArrayList<LinkedTreeMap<String, Any>>) : List<Story> {
                     val l = mutableListOf<Story>()

                     for(m in what){
                            l.add(Story(m))
                     }

                     return l
              }
       }
}
