/*
 * Holds an optional list position under the JSON key "position" for both Gson and Jackson, with
 * Jackson building it through the annotated constructor.
 */
package com.valrenix.screens.main.adapter.home

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

data class CurrentItemPosition @JsonCreator constructor(

    @SerializedName("position")
    @JsonProperty("position")
    var position: Int? = null

)
