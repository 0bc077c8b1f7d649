/*
 * Reads a version header from the stream, then parses the rest of the same stream as a
 * ProtoBuf.m_2 only when the version's h() check passes, and closes the stream.
 */
package app.builtins

import java.io.InputStream
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf
import kotlin.reflect.jvm.internal.impl.protobuf.ExtensionRegistryLite

fun InputStream.readPackageFragment(): Pair<ProtoBuf.m_2?, BuiltInsBinaryVersion> {
    // use closes the stream even when reading or parsing throws.
    return use {
        val version = BuiltInsBinaryVersion.read(it)
        val proto = if (version.h())
            ExtensionRegistryLite.d().let { registry ->
                BuiltInsExtensions.registerAllExtensions(registry)
                // This is the same stream, so parsing starts right after the version ints.
                ProtoBuf.m_2.S(
                    this@readPackageFragment,
                    registry
                )
            }
        else
            null
        // The version is returned either way, and proto is null when h() fails.
        Pair(proto, version)
    }
}
