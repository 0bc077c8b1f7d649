/*
 * Holds a user's reminder hour, reasons and content language. contentLanguage is private and is
 * reached only through the three methods, each of which logs the access. The clear and set methods
 * take a caller-supplied origin label for that log.
 */
package app.account

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.dalrovia.commons.logging.Console

data class UserSettings @JsonCreator constructor(

    @SerializedName("reminderHour")
    @JsonProperty("reminderHour")
    var reminderHour: Int? = null,

    @SerializedName("reasons")
    @JsonProperty("reasons")
    var reasons: List<String>? = null,

    @SerializedName("contentLanguage")
    @JsonProperty("contentLanguage")
    private var contentLanguage: String?
) {
    /**
     * from only labels the log line and does not affect the cleared value.
     */
    fun clearContentLanguage(from: String) {

        contentLanguage = null

        Console.log("User.Settings.contentLanguage :: CLEAR FROM '$from'")
    }

    fun getContentLanguage(): String? {

        Console.log("User.Settings.contentLanguage :: " +
                "GET :: contentLanguage = '$contentLanguage'")

        return contentLanguage
    }

    /**
     * A null value has the same effect on the field as clearContentLanguage, but it is logged as a
     * SET.
     */
    fun setContentLanguage(value: String?, from: String) {

        contentLanguage = value

        Console.log("User.Settings.contentLanguage :: SET FROM '$from' :: value = '$value'")
    }

}
