/*
 * Gives an item a millisecond timestamp, by default the time it was built, and treats it as
 * expired once the time since then reaches ttl.
 */
package app.timing

import com.fasterxml.jackson.annotation.z_2
import com.dalrovia.commons.extensions.secondsOfMilli
import expiration.Expirable
import kotlin.math.abs

abstract class TimestampedItem(
    @z_2("timestamp") var timestamp: Long? = System.currentTimeMillis()
) : Expirable<Int> {

    override fun isExpired(
        ttl: Int
    ): Boolean {

        var expired = false

        if (timestamp != null) {

            val now = System.currentTimeMillis()
            // abs lets a future timestamp age as well; a null timestamp never expires.
            val diff = abs(now - timestamp!!)
            val diffSeconds = diff.secondsOfMilli()

            if (diffSeconds >= ttl) {

                expired = true
            }
        }

        return expired
    }

    companion object {

        @JvmStatic
        fun init() {
        }
    }
}
