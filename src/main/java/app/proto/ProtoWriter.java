/*
 * Writer for doubles, longs, ints, byte arrays and strings; every write except writeInt32 takes a
 * field number. It is Closeable, so it can be used in try-with-resources.
 */
package app.proto;

import org.jetbrains.annotations.NotNull;

import java.io.Closeable;

public interface ProtoWriter extends Closeable {

    void writeDouble(int fieldNumber, double value);

    void writeInt64(int fieldNumber, long value);

    void writeInt32(int value);

    void writeBytes(int fieldNumber, @NotNull byte[] value);

    void writeString(int fieldNumber, @NotNull String value);

    void flush();
}
