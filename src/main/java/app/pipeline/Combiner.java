/*
 * Folds a result into an input, yielding a new input that may be null.
 */
package app.pipeline;

import androidx.annotation.Nullable;

public interface Combiner<TInput, TResult> {

    @Nullable
    TInput combine(TInput input, TResult result);
}
