/*
 * Abstract connection source and target, compared by order, with schema defaulting to http.
 */
package endpoint

import source.ConnectionSource
import target.ConnectionTarget

abstract class Endpoint(

        var schema: String = "http",
        var address: String,
        var port: Int

) : ConnectionSource, Comparable<Endpoint>, ConnectionTarget
