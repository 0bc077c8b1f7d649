/*
 * Two boolean queries about a cache: whether it is valid and whether it is empty.
 */
package app.settings;

public interface CacheState {

    boolean isValid();

    boolean isEmpty();
}
