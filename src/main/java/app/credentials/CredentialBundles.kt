package app.credentials

import android.content.Context
import android.graphics.drawable.Icon
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.annotation.RestrictTo
import androidx.credentials.b_2
import androidx.credentials.f_2
import androidx.credentials.h_2
import androidx.credentials.u0_2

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
        fun buildBundle(request: b_2, context: Context): Bundle {
            // The icon and display info are added to this bundle, and it is the one returned.
            val bundle = request.c()
            val displayBundle = request.d().f()
            // The icon resource depends on the runtime type of the request. Any type not matched
            // below gets the last resource.
            displayBundle.putParcelable(
                "androidx.credentials.BUNDLE_KEY_CREDENTIAL_TYPE_ICON",
                Icon.createWithResource(
                    context,
                    when (request) {
                        is f_2 -> u0_2.a_2.c
                        is h_2 -> u0_2.a_2.b
                        else -> u0_2.a_2.a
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
