/*
 * Listener that receives a text and a success flag, with separate methods for encryption and
 * decryption.
 */
package com.valrenix.core.transmission.encryption;

import org.jetbrains.annotations.NotNull;

public interface EncryptionListener
{
    void encrypt(@NotNull String text, boolean success);
    void decrypt(@NotNull String text, boolean success);
}
