/*
 * Backs Kotlin's Random with the calling thread's ThreadLocalRandom, which it fetches afresh in
 * each overridden method, so the object keeps no state of its own.
 */
package app.random

import java.util.concurrent.ThreadLocalRandom
import kotlin.random.Random

public class ThreadLocalRandomSource public constructor() : Random() {
    // Upper bitCount bits of a random int; 0 when bitCount is 0
    public override fun nextBits(bitCount: Int): Int {
        // For bitCount 8, ushr 24 keeps the top 8 bits and -8 shr 31 gives -1, an all-ones mask.
        // For 0, ushr 32 leaves the int unchanged and the mask 0 clears it.
        return (ThreadLocalRandom.current().nextInt() ushr (32 - bitCount)) and (-bitCount shr 31);
    }

    public override fun nextDouble(until: Double): Double {
        return ThreadLocalRandom.current().nextDouble(until);
    }

    public override fun nextInt(from: Int, until: Int): Int {
        return ThreadLocalRandom.current().nextInt(from, until);
    }

    public override fun nextLong(until: Long): Long {
        return ThreadLocalRandom.current().nextLong(until);
    }


    public override fun nextLong(from: Long, until: Long): Long {
        return ThreadLocalRandom.current().nextLong(from, until);
    }

    public fun asJavaRandom(): java.util.Random {
        return ThreadLocalRandom.current();
    }
}
