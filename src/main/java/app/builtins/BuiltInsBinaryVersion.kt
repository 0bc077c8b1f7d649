/*
 * Holds a version as a list of integer components on top of BinaryVersion, and reads one from a
 * stream as a count followed by that many ints.
 */
package app.builtins

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.BinaryVersion

class BuiltInsBinaryVersion(vararg numbers: Int) : BinaryVersion(*numbers) {
    override fun h(): Boolean = f(CURRENT)

    companion object {
        @JvmField
        val CURRENT: BuiltInsBinaryVersion = BuiltInsBinaryVersion(1, 0, 7)

        @JvmField
        val EMPTY: BuiltInsBinaryVersion = BuiltInsBinaryVersion()

        @Throws(IOException::class)
        fun read(stream: InputStream): BuiltInsBinaryVersion {
            // DataInputStream reads big-endian ints. A count of zero or below yields an empty
            // range, so the version has no components. A stream that ends early throws
            // EOFException.
            val data = DataInputStream(stream)
            // The first int is the number of version components that follow.
            val version = (1..data.readInt()).map { data.readInt() }.toIntArray()
            return BuiltInsBinaryVersion(*version)
        }
    }
}
