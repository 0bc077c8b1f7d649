/*
 * Decides token freshness from its expiration date. isExpired allows five minutes past that date,
 * while isStale uses the exact current time, and the other two checks negate these. A null date
 * makes both base checks false. Subclasses can change the date source by overriding
 * getExpirationDate.
 */
package com.valrenix.api.models.expiration

import app.models.auth.AccessToken
import java.util.Date

open class TokenExpirationChecker : ExpirationChecker {

    override fun isExpired(token: AccessToken): Boolean {

        // Example with expiration T: at T+4 min the shifted clock reads T-1 min, so this returns
        // false; at T+6 min it reads T+1 min, so it returns true.
        return getExpirationDate(token)

            ?.let { expiration ->

                // Five-minute margin in milliseconds
                val now = System.currentTimeMillis() - 300_000
                val expirationMs = expiration.time

                expirationMs < now
            }

            ?: false
    }

    override fun isExpiringSoon(token: AccessToken): Boolean {

        return !isExpired(token)
    }

    override fun isPermanent(token: AccessToken): Boolean {

        return !isStale(token)
    }

    override fun isStale(token: AccessToken): Boolean {

        return getExpirationDate(token)

            ?.let { timestamp ->

                timestamp.time < System.currentTimeMillis()
            }

            ?: false
    }

    protected open fun getExpirationDate(token: AccessToken): Date? {

        return token.expirationDate
    }
}
