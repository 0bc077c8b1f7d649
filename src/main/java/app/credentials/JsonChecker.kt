package app.credentials

import androidx.annotation.RestrictTo
import org.json.JSONObject

class JsonChecker {

    companion object JsonCheckerImpl {
        // True if the string is non-empty and parses as a JSON object.
        @JvmStatic
        @RestrictTo(RestrictTo.Scope.LIBRARY)
        fun isValidJson(jsonString: String): Boolean {
            if (jsonString.isEmpty()) {
                return false
            }

            // The JSONObject constructor throws on a top-level array or a bare value too, so only
            // JSON objects return true.
            return try {
                JSONObject(jsonString)
                true
            } catch (e: Exception) {
                false
            }
        }
    }
}
