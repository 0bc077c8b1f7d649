/*
 * Request body for Google registration. The ID token is sent under id_token, both platform fields
 * default to the Android platform value, and the profile fields are copied from the onboarding
 * UserProfile when the object is built. @Transient and @JsonIgnore keep Gson and Jackson from
 * writing the onboardingData property itself.
 */
package com.valrenix.api.services.access

import models.Platform
import app.onboarding.UserProfile
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

class GoogleRegisterRequest(

    @SerializedName("id_token")
    val tokenId: String,

    @SerializedName("registeredFrom")
    var registeredFrom: String = Platform.ANDROID.platform,

    @SerializedName("platform")
    val platform: String = Platform.ANDROID.platform,

    @JsonIgnore
    @JsonProperty("onboardingData")
    @SerializedName("onboardingData")
    @Transient
    val onboardingData: UserProfile

    // The onboarding data is sent flattened into the request's own profile fields
) : UserProfile(
        name = onboardingData.name,
        yunoUser = onboardingData.yunoUser,
        yunoUserLegacy = onboardingData.yunoUserLegacy,
        dailyTarget = onboardingData.dailyTarget,
        knowledgeRate = onboardingData.knowledgeRate,
        knowledgeImproveReason = onboardingData.knowledgeImproveReason
    )
