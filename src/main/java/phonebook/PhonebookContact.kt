/*
 * Holds one phonebook contact, with JSON field names shared by Gson and Jackson.
 */
package phonebook

import android.net.Uri
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

data class PhonebookContact @JsonCreator constructor(
    @SerializedName("name") @JsonProperty("name") var name: String? = null,
    @SerializedName("email") @JsonProperty("email") var email: ArrayList<String>? = arrayListOf(),
    @SerializedName("phone") @JsonProperty("phone") var phone: ArrayList<String>? = arrayListOf(),
    @SerializedName("avatar") @JsonProperty("avatar") var avatar: Uri? = null,
) {

    /**
     * Name and avatar are left out of the hash. Each list becomes its toString text, so element
     * order changes the hash, and a null list hashes as "null".
     */
    fun contactsHash() = ("" + email + phone).hashCode().toLong()
}
