package app.crypto2;

import java.security.GeneralSecurityException;

/**
 * A bidirectional transformer between an input type {@code IN}
 * and an output type {@code OUT}.
 */
public interface Codec<IN, OUT> {

    /**
     * Transform {@code input} into its encoded representation.
     *
     * @param input the value to encode
     * @return the encoded result
     * @throws GeneralSecurityException if encoding fails
     */
    OUT encode(IN input) throws GeneralSecurityException;

    /**
     * Transform the encoded {@code output} back into the input type.
     *
     * @param output the encoded value
     * @return the decoded input
     * @throws GeneralSecurityException if decoding fails
     */
    IN decode(OUT output) throws GeneralSecurityException;
}
