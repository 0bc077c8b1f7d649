/*
 * Holds the persisted user settings: player settings, three string-keyed concurrent maps for
 * boolean, string and long values, a copy-on-write list of completed playlist names, and three
 * optional flags. Each property carries the same key for Jackson and Gson, so either library reads
 * and writes identical field names.
 */
package com.valrenix.core.settings

import app.player.PlayerSettings
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Every property is nullable even though each default is non-null, so readers such as
 * SettingsManager guard each access with safe calls.
 */
data class Settings @JsonCreator constructor(

    @JsonProperty("playerSettings")
    @SerializedName("playerSettings")
    var playerSettings: PlayerSettings? = PlayerSettings(),

    @JsonProperty("userFlags")
    @SerializedName("userFlags")
    var userFlags: ConcurrentHashMap<String, Boolean>? = ConcurrentHashMap(),

    @JsonProperty("userValues")
    @SerializedName("userValues")
    var userValues: ConcurrentHashMap<String, String>? = ConcurrentHashMap(),

    @JsonProperty("userLongValues")
    @SerializedName("userLongValues")
    var userLongValues: ConcurrentHashMap<String, Long>? = ConcurrentHashMap(),

    @JsonProperty("completedPlaylists")
    @SerializedName("completedPlaylists")
    var completedPlaylists: CopyOnWriteArrayList<String>? = CopyOnWriteArrayList(),

    @JsonProperty("hasTrial")
    @SerializedName("hasTrial")
    var hasTrial: Boolean? = false,

    @JsonProperty("hasUser")
    @SerializedName("hasUser")
    var hasUser: Boolean? = false,

    @JsonProperty("notificationsDisabledWarning")
    @SerializedName("notificationsDisabledWarning")
    var notificationsDisabledWarning: Boolean? = false
)
