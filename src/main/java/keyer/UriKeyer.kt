package keyer

import android.net.Uri

import coil.request.Options
import coil.util.nightMode

internal class UriKeyer : Keyer<Uri> {

    override fun key(data: Uri, options: Options): String {

        // Resource URIs get the current night mode appended to the key.
        val nightMode = data.scheme == "android.resource"

        // The current night mode goes into the key, so a theme change does not reuse a cached
        // resource image.
        return if (nightMode) {
            "$data-${options.context.resources.configuration.nightMode}"
        } else {
            data.toString()
        }
    }
}
