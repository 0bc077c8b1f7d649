package credentials

import android.util.Base64
import androidx.annotation.RestrictTo
import androidx.credentials.provider.CallingAppInfo
import java.security.NoSuchAlgorithmException

/**
 * Utility class for credentials.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class CredentialsUtils {

	companion object {

		/**
		 * Returns the origin hash for the given [CallingAppInfo].
		 */
		@Throws(NoSuchAlgorithmException::class)
		fun getOrigin(info: CallingAppInfo): String {

			// ApkOrigin requires API 28, so this must only be called on P or later.
			return ApkOrigin.computeApkKeyHash(info)
		}

		/**
		 * Decodes the given string from base64.
		 */
		fun decodeBase64(str: String): ByteArray {
			// These flags must stay identical to encodeBase64's: no padding, no line breaks,
			// URL-safe alphabet.
			val decodeFlags = Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE
			return Base64.decode(str, decodeFlags)
		}

		/**
		 * Encodes the given byte array to base64.
		 */
		fun encodeBase64(data: ByteArray): String {
			val encodeFlags = Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE
			return Base64.encodeToString(data, encodeFlags)
		}
	}

}
