package app.collect;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Anything that can hand out a list of items.
 */
public interface ItemSource<T> {

    /**
     * This must never return null, but it may return an empty list.
     */
    @NotNull
    List<T> getItems();
}
