package mu;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends the SLF4J Logger with overloads that take the message as a Function0 rather than a
 * string. Variants also accept a Marker, a Throwable or both. "? extends Object" accepts a
 * callback of any result type.
 */
public interface b_2 extends org.slf4j.Logger {

    void D(
            @Nullable org.slf4j.Marker marker,
            @Nullable Throwable t,
            @NotNull Function0<? extends Object> msg
    );

    void E(@NotNull Function0<? extends Object> msg);

    void Q(@Nullable Throwable t, @NotNull Function0<? extends Object> msg);

    void a(@NotNull Function0<? extends Object> msg);

    void a0(@NotNull Function0<? extends Object> msg);

    void b(@Nullable Throwable t, @NotNull Function0<? extends Object> msg);

    void e0(@Nullable org.slf4j.Marker marker, @NotNull Function0<? extends Object> msg);

    void exit();

    void f0(
            @Nullable org.slf4j.Marker marker,
            @Nullable Throwable t,
            @NotNull Function0<? extends Object> msg
    );

    void i(@Nullable org.slf4j.Marker marker, @NotNull Function0<? extends Object> msg);

    void j(@Nullable org.slf4j.Marker marker, @NotNull Function0<? extends Object> msg);

    void l(@NotNull Function0<? extends Object> msg);

    void l0(@Nullable org.slf4j.Marker marker, @NotNull Function0<? extends Object> msg);

    /**
     * The signature hands back the same static type T it receives, so callers keep the exact
     * throwable type.
     */
    @NotNull
    <T extends Throwable> T o(@NotNull T throwable);

    /**
     * Varargs, so any number of arguments is accepted, including none.
     */
    void p(@NotNull Object... params);

    <T> T p0(T object);

    void q(
            @Nullable org.slf4j.Marker marker,
            @Nullable Throwable t,
            @NotNull Function0<? extends Object> msg
    );

    void r(@Nullable Throwable t, @NotNull Function0<? extends Object> msg);

    void r0(@Nullable Throwable t, @NotNull Function0<? extends Object> msg);

    void s0(@NotNull Function0<? extends Object> msg);

    void t0(
            @Nullable org.slf4j.Marker marker,
            @Nullable Throwable t,
            @NotNull Function0<? extends Object> msg
    );

    /**
     * Exposes a plain org.slf4j.Logger rather than this extended type.
     */
    @NotNull
    org.slf4j.Logger u();

    void u0(
            @Nullable org.slf4j.Marker marker,
            @Nullable Throwable t,
            @NotNull Function0<? extends Object> msg
    );

    void v0(@Nullable Throwable t, @NotNull Function0<? extends Object> msg);

    <T extends Throwable> void x(@NotNull T throwable);

    void z(@Nullable org.slf4j.Marker marker, @NotNull Function0<? extends Object> msg);
}
