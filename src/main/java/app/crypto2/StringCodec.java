package app.crypto2;

import app.async.Supplier;

/**
 * Supplies a {@link Codec} whose input and output are of type {@link String}.
 */
public interface StringCodec extends Supplier<Codec<String, String>> {
}
