/*
 * Derives a caller's origin string from its APK signing certificate. The first signer's encoded
 * certificate is hashed with SHA-256, and the digest is appended to a fixed prefix as unpadded
 * URL-safe Base64.
 */
package credentials

import android.os.Build
import androidx.annotation.RequiresApi
import androidx.annotation.RestrictTo
import androidx.credentials.provider.CallingAppInfo
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

@RequiresApi(Build.VERSION_CODES.P)
@RestrictTo(RestrictTo.Scope.LIBRARY)
class ApkOrigin {

	companion object Hasher {

		/**
		 * Builds the apk-key-hash origin from the SHA-256 of the first signing certificate.
		 */
		@Throws(NoSuchAlgorithmException::class)
		fun computeApkKeyHash(requestInfo: CallingAppInfo): String {

			// Only index 0 is read, so any further signers are ignored.
			val signer = requestInfo.signingInfo.apkContentsSigners[0]
			val certificate = signer.toByteArray()
			val digest = MessageDigest.getInstance("SHA-256").digest(certificate)

			// The 32 digest bytes encode to 43 characters without padding.
			return "android:apk-key-hash:" + CredentialsUtils.encodeBase64(digest)
		}
	}
}
