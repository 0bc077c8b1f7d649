/*
 * Holds the answers collected about a user, serialized by Gson under the names given.
 */
package app.onboarding

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * Every property is mutable and defaults to null, except the two user flags. Those default to true
 * and are stored under "yunoUser" and "yuno_user" as independent fields.
 */
open class UserProfile(
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("yunoUser")
    var yunoUser: Boolean = true,
    @SerializedName("yuno_user")
    var yunoUserLegacy: Boolean = true,
    @SerializedName("dailyTarget")
    var dailyTarget: String? = null,
    @SerializedName("referralCode")
    var referralCode: String? = null,
    @SerializedName("knowledgeRate")
    var knowledgeRate: String? = null,
    @SerializedName("favoriteCategory")
    var favoriteCategory: UUID? = null,
    @SerializedName("knowledgeImproveReason")
    var knowledgeImproveReason: String? = null,
)
