/*
 * Holds one league snapshot as a mutable data class whose properties map to the same JSON keys
 * under both Gson and Jackson, so either library can read or write it. Counts and positions are
 * Long, while dates, ids and player progress stay as plain strings. The league's members are held
 * as LeaguePlayer entries in the players list.
 */
package app.league

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Every property is nullable and has a default, so callers still need null checks because an
 * explicit JSON null replaces the default. The players list starts as an empty
 * CopyOnWriteArrayList, which copies its array on each write so a reader iterating it keeps a
 * stable snapshot.
 */
data class CurrentLeague
/**
 * Jackson builds instances through this constructor, matching each argument to its JSON key by its
 * JsonProperty name rather than by parameter order.
 */
@JsonCreator constructor(
    @SerializedName("botCount")
    @JsonProperty("botCount"                        ) var botCount            : Long?              = 0,
    @SerializedName("demotionCount")
    @JsonProperty("demotionCount"                   ) var demotionCount       : Long?              = 0,
    @SerializedName("endDate")
    @JsonProperty("endDate"                         ) var endDate             : String?            = "",
    @SerializedName("id")
    @JsonProperty("id"                              ) var id                  : String?            = "",
    @SerializedName("lastLeagueName")
    @JsonProperty("lastLeagueName"                  ) var lastLeagueName      : String?            = "",
    @SerializedName("lastLeaguePosition")
    @JsonProperty("lastLeaguePosition"              ) var lastLeaguePosition  : Long?              = 0,
    @SerializedName("maxSize")
    @JsonProperty("maxSize"                         ) var maxSize             : Long?              = 0,
    @SerializedName("name")
    @JsonProperty("name"                            ) var name                : String?            = "",
    @SerializedName("playerProgress")
    @JsonProperty("playerProgress"                  ) var playerProgress      : String?            = "",
    @SerializedName("playerCount")
    @JsonProperty("playerCount"                     ) var playerCount         : Long?              = 0,
    @SerializedName("promotionCount")
    @JsonProperty("promotionCount"                  ) var promotionCount      : Long?              = 0,
    @SerializedName("startDate")
    @JsonProperty("startDate"                       ) var startDate           : String?            = "",
    @SerializedName("players")
    @JsonProperty("players"                        ) var players              : CopyOnWriteArrayList<LeaguePlayer>?  = CopyOnWriteArrayList()
)
