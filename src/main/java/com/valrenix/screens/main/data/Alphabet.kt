/*
 * Turns a number from 0 to 25 into a one-character uppercase letter string, for example 2 to "C",
 * and throws outside that range.
 */
package com.valrenix.screens.main.data

enum class Alphabet {

    INSTANCE;

    companion object {

        fun toLetter(value: Int) = when {

            value < 0 || value >= 26 -> throw IllegalArgumentException(
                "Invalid value: $value. Value must be between 0 and 25."
            )

            // 65 is the code of 'A'
            else -> (65 + value).toChar().toString()
        }
    }
}
