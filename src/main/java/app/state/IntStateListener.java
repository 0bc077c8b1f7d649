/*
 * Combines holding, observing and listening to state in one interface fixed to Integer values.
 */
package app.state;

public interface IntStateListener extends StateHolder<Integer>, StateObserver<Integer> ,StateListener<Integer> {
}
