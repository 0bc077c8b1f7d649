/*
 * Turns a variable argument list into a deferred Supplier.
 */
package app.async;

import org.jetbrains.annotations.NotNull;

public interface Invoker<T> {

    @NotNull
    Supplier<T> invoke(@NotNull Object... args);

}
