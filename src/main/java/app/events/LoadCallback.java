package app.events;

import P5.l_2;

import kotlin.Unit;

/**
 * Loaders implement this; results reach callers only through the onLoad callback, never a return
 * value.
 */
public interface LoadCallback {
    /**
     * Loads the given url; {@code onLoad} receives the boolean result.
     */
    void loadAsync(@b7.l_2 String url, boolean internal, @b7.l_2 l_2<? super Boolean, Unit> onLoad);
}
