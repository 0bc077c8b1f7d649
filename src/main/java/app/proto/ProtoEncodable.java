/*
 * Contract for writing an object to a ProtoWriter, computing an int size, and returning a text
 * description.
 */
package app.proto;

import org.jetbrains.annotations.NotNull;

public interface ProtoEncodable {

    void writeTo(@NotNull ProtoWriter writer);

    int computeSize();

    @NotNull
    String describe();
}
