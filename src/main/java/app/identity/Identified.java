/*
 * Declares a single accessor for an identifier string that may be null.
 */
package app.identity;

import org.jetbrains.annotations.Nullable;

public interface Identified {

    @Nullable
    String getIdentifier();
}
