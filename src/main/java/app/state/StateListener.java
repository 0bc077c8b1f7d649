/*
 * Declares two callbacks, one that receives a state value and one that signals a change, each
 * taking an optional Class argument. StateListenerDefaults adds static helpers that replace that
 * argument with null when a bit mask requests it, then forward the call.
 */
package app.state;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StateListener<T> {

    void onState(@NotNull ValueHolder<T> state, @Nullable Class<?> type);

    void onStateChanged(@Nullable Class<?> type);

    final class StateListenerDefaults{

        /**
         * Throws when obj is non-null. Bit value 2 of i nulls type, so i = 2 calls
         * onState(valueHolder, null), while i = 0 passes type through unchanged.
         */
        public static void onState$default(StateListener state,ValueHolder valueHolder,Class type,int i,Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onState");
            }
            if ((i & 2) != 0) {
                type = null;
            }
            state.onState(valueHolder,type);
        }

        /**
         * Here bit value 1 selects type, the only parameter, so i = 1 calls onStateChanged(null).
         */
        public static void onStateChanged$default(StateListener state,Class type,int i,Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onStateChanged");
            }
            if ((i & 1) != 0) {
                type = null;
            }
            state.onStateChanged(type);
        }
    }
}
