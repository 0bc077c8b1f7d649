package app.prefs;

import b7.l_2;
import b7.m_2;

/**
 * Typed read by key, where the caller supplies defValue as the fallback.
 */
public interface ObjectSource<T> {

    @m_2
    T getObject(@l_2 String key, T defValue);
}
