package app.state2;

import androidx.annotation.O_2;

/**
 * Callback that receives a state value of the listener's type parameter.
 */
public interface StateListener<StateT> {

    void onStateChanged(@O_2 StateT state);
}
