/*
 * ProtoWriter that also exposes an optional filename, byte counts, a position and an execute step.
 */
package app.proto;

import org.jetbrains.annotations.Nullable;

public interface ProtoSession extends ProtoWriter {

    @Nullable
    String getFilename();

    long getTotalBytes();

    long getWrittenBytes();

    int getPosition();

    void execute();
}
