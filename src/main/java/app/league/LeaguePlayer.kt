/*
 * Describes one entry in a league's player list, used by CurrentLeague, and maps its fields to
 * JSON for both Gson and Jackson. Identifiers are typed as UUID and default to null, while points,
 * rank and week number default to zero.
 */
package app.league

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * The two libraries read currentLeagueId from different JSON keys: Gson reads currentLeagueId and
 * Jackson reads currentLeague. The other properties share one key under both libraries.
 */
data class LeaguePlayer
@JsonCreator constructor(
    @SerializedName("currentLeagueId")
    @JsonProperty("currentLeague"   ) var currentLeagueId     : UUID?   = null,
    @SerializedName("id")
    @JsonProperty("id"              ) var id                  : UUID?   = null,
    @SerializedName("isBot")
    @JsonProperty("isBot"           ) var isBot               : Boolean? = false,
    @SerializedName("points")
    @JsonProperty("points"          ) var points              : Long?   = 0,
    @SerializedName("username")
    @JsonProperty("username"        ) var username            : String? = "",
    @SerializedName("weekNumber")
    @JsonProperty("weekNumber"      ) var weekNumber          : Long?   = 0,
    @SerializedName("profileImage")
    @JsonProperty("profileImage"    ) var profileImage        : String? = "",
    @SerializedName("rank")
    @JsonProperty("rank"            ) var rank                : Long?   = 0,
    @SerializedName("userId")
    @JsonProperty("userId"          ) var userId              : UUID?   = null
)
