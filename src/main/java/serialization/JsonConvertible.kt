/*
 * Gives implementers a default method that serializes them to JSON with Gson.
 */
package serialization

import com.google.gson.Gson

interface JsonConvertible {

    @Throws(OutOfMemoryError::class)
    fun toJson2(): String {
        return Gson().toJson(this)
    }
}
