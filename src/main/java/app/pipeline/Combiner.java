package app.pipeline;

import androidx.annotation.Q_2;

public interface Combiner<TInput, TResult> {

    /**
     * This returns a TInput, so its output can feed the next combine call.
     */
    @Q_2
    TInput combine(TInput input, TResult result);
}
