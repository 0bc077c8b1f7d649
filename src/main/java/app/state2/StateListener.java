package app.state2;

import androidx.annotation.NonNull;

/**
 * Callback that receives a state value of the listener's type parameter.
 */
public interface StateListener<StateT> {

    void onStateChanged(@NonNull StateT state);
}
