package app.events;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

/**
 * Loaders implement this; results reach callers only through the onLoad callback, never a return
 * value.
 */
public interface LoadCallback {
    /**
     * Loads the given url; {@code onLoad} receives the boolean result.
     */
    void loadAsync(@org.jetbrains.annotations.NotNull String url, boolean internal, @org.jetbrains.annotations.NotNull Function1<? super Boolean, Unit> onLoad);
}
