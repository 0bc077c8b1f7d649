package app.identity;

import b7.Nullable;

/**
 * getIdentifier may return null, so callers must handle a missing identifier.
 */
public interface Identified {

    @Nullable
    String getIdentifier();
}
