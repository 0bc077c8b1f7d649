/*
 * Subscription contract keyed by a labeled channel: subscribe attaches a handler for SearchResult
 * values, and unsubscribe takes the same kind of channel.
 */
package app.events2;

import app.async.ResultHandler;
import app.nullness.NotNull;

public interface Subscriber<CHANNEL, ITEM, METHOD> {

    void subscribe(@NotNull LabeledValue<? extends CHANNEL, ? extends METHOD> channel, @NotNull ResultHandler<SearchResult<ITEM>> handler);

    void unsubscribe(@NotNull LabeledValue<? extends CHANNEL, ? extends METHOD> channel);
}
