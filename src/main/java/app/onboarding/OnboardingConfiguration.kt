/*
 * Holds the onboarding setup read from JSON by either Gson or Jackson: feature flags, screen
 * names, topics, stories, categories, homepage settings, a variant string and data keyed by UUID.
 * Its collections are CopyOnWriteArrayList and ConcurrentHashMap, so single reads and writes on
 * them can happen from several threads without extra locking. Every constructor parameter has a
 * default, so an instance can be built with no arguments.
 */
package app.onboarding

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import home.HomeVariant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

data class OnboardingConfiguration @JsonCreator constructor(
    @JsonProperty("isPlayYourFirstStoryEnabled")
    @SerializedName("isPlayYourFirstStoryEnabled")
    var isPlayYourFirstStoryEnabled: Boolean = false,

    @JsonProperty("screens")
    @SerializedName("screens")
    var screens: CopyOnWriteArrayList<String> = CopyOnWriteArrayList(),

    @JsonProperty("topics")
    @SerializedName("topics")
    var topics: CopyOnWriteArrayList<OnboardingTopic> = CopyOnWriteArrayList(),

    @JsonProperty("stories")
    @SerializedName("stories")
    var stories: CopyOnWriteArrayList<OnboardingStory> = CopyOnWriteArrayList(),

    @JsonProperty("categories")
    @SerializedName("categories")
    var categories: CopyOnWriteArrayList<OnboardingCategory> = CopyOnWriteArrayList(),

    @JsonProperty("isCategoryChooserScreenEnabled")
    @SerializedName("isCategoryChooserScreenEnabled")
    var isCategoryChooserScreenEnabled: Boolean = false,

    @JsonProperty("showTabsNotifications")
    @SerializedName("showTabsNotifications")
    var showTabsNotifications: Boolean = false,

    @JsonProperty("homepage")
    @SerializedName("homepage")
    var homepage: OnboardingHomepage = OnboardingHomepage(),

    @JsonProperty("newHomepage")
    @SerializedName("newHomepage")
    var newHomepage: Boolean = false,

    @JsonProperty("variant")
    @SerializedName("variant")
    var variant: String? = "",

    @JsonIgnore
    @Transient
    @JsonProperty("registrationTests")
    @SerializedName("registrationTests")
    var registrationTests: CopyOnWriteArrayList<String> = CopyOnWriteArrayList(),

    @JsonProperty("variantsCache")
    @SerializedName("variantsCache")
    var variantsCache: ConcurrentHashMap<UUID, CopyOnWriteArrayList<HomeVariant>>? = ConcurrentHashMap(),

    @JsonProperty("categoriesStats")
    @SerializedName("categoriesStats")
    var categoriesStats: ConcurrentHashMap<UUID, Pair<Int, Int>> = ConcurrentHashMap()
)
