/*
 * Keyed string lookup where the key, the default and the result are all marked not null.
 */
package app.prefs;

import org.jetbrains.annotations.NotNull;

public interface StringSource {

    @NotNull
    String getString(@NotNull String key, @NotNull String defValue);
}
