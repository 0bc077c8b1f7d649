package app.builders;

/**
 * Converter Pattern abstraction that converts one types to another.
 *
 * @param <IN>  input type
 * @param <OUT> output type
 * @see Builder
 */
public interface Converter<IN, OUT> {

    /**
     * Converts input argument to output type
     *
     * @param input - the input argument
     * @return - the output type result
     */
    OUT convert(IN input);
}
