/*
 * A Coil mapper that turns any string into a Uri by parsing it.
 */
package mapper

import android.net.Uri

import coil.map.Mapper
import coil.request.Options

internal class StringMapper : Mapper<String, Uri> {

    override fun map(data: String, options: Options): Uri {
        return Uri.parse(data)
    }
}
