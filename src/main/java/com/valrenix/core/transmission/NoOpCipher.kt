/*
 * Passes strings through unchanged in both directions and logs each call, so it works as a codec
 * that does no encryption.
 */
package com.valrenix.core.transmission

import app.crypto2.Codec
import com.dalrovia.commons.logging.Console

class NoOpCipher : Codec<String, String> {

    override fun encode(data: String): String {

        Console.log("Skipping: encrypt()")

        return data
    }

    override fun decode(source: String): String {

        Console.log("Skipping: decrypt()")

        return source
    }
}
