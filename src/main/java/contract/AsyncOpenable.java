package contract;

import app.async.ResultHandler;

/**
 * Opened in the background; the handler gets what was opened.
 *
 * @param <T> type of what is opened
 */
public interface AsyncOpenable<T> {

    void openAsync(ResultHandler<T> handler);
}
