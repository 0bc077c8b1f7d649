/*
 * Carries a current league and a list of leagues under snake_case JSON names for both Jackson and
 * Gson. Leagues defaults to an empty list and currentLeague to null.
 */
package com.valrenix.api.models.content

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import app.league.CurrentLeague
import app.league.League
import java.util.concurrent.CopyOnWriteArrayList

data class LeaderboardsData @JsonCreator constructor(
    @JsonProperty("current_league")
    @SerializedName("current_league")
    var currentLeague: CurrentLeague? = null,
    @JsonProperty("leagues")
    @SerializedName("leagues")
    var leagues: CopyOnWriteArrayList<League>? = CopyOnWriteArrayList()
)
