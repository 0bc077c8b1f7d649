/*
 * Describes the JSON body sent when registering a device, using the same key names for Jackson and
 * Gson. The registrar passes only fcmToken and deviceToken. Language, region, timezone and
 * platform default to values read when each instance is built, for example a timezone ID such as
 * Europe/Berlin.
 */
package com.valrenix.api.services.fcm

import models.Platform as ClientPlatform
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.valrenix.api.managers.locale.LocaleManager
import java.util.Locale
import java.util.TimeZone

data class RegisterFcmDeviceRequest @JsonCreator constructor(

    @JsonProperty("fcmToken")
    @SerializedName(value = "fcmToken")
    val fcmToken: String? = null,

    @JsonProperty("deviceToken")
    @SerializedName(value = "deviceToken")
    val deviceToken: String? = null,

    @JsonProperty("language")
    @SerializedName(value = "language")
    val language: String? = LocaleManager.supply().getLanguageTag(),

    @JsonProperty("region")
    @SerializedName(value = "region")
    val region: String? = Locale.getDefault().getCountry(),

    @JsonProperty("timezone")
    @SerializedName(value = "timezone")
    val timezone: String? = TimeZone.getDefault().getID(),

    @JsonProperty("platform")
    @SerializedName(value = "platform")
    val platform: String? = ClientPlatform.ANDROID.getPlatform()
)
