package app.credentials

import android.content.Context
import android.graphics.drawable.Icon
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.annotation.RestrictTo
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.R

/**
 * Icon.createWithResource needs API 23, so the whole class carries that requirement.
 */
@RequiresApi(23)
class CredentialBundles {

    companion object CredentialBundlesImpl {
        /**
         * Builds the raw credentials request bundle with the display content information attached.
         *
         * @param request The request to be used for constructing the display info bundle.
         * @param context The context used to load the credential type icon.
         * @return the raw request data, including the display info bundle.
         */
        @JvmStatic
        @RequiresApi(23)
        @RestrictTo(RestrictTo.Scope.LIBRARY)
        fun buildBundle(request: CreateCredentialRequest, context: Context): Bundle {
            // The icon and display info are added to this bundle, and it is the one returned.
            val bundle = request.credentialData
            val displayBundle = request.displayInfo.toBundle()
            // The icon resource depends on the runtime type of the request. Any type not matched
            // below gets the last resource.
            displayBundle.putParcelable(
                "androidx.credentials.BUNDLE_KEY_CREDENTIAL_TYPE_ICON",
                Icon.createWithResource(
                    context,
                    when (request) {
                        is CreatePasswordRequest -> R.drawable.ic_password
                        is CreatePublicKeyCredentialRequest -> R.drawable.ic_passkey
                        else -> R.drawable.ic_other_sign_in
                    }
                )
            )
            // The display bundle is attached only after the icon is added, so the returned bundle
            // includes the icon.
            bundle.putBundle("androidx.credentials.BUNDLE_KEY_REQUEST_DISPLAY_INFO", displayBundle)
            return bundle
        }
    }
}
