/*
 * Extends the SLF4J Logger with overloads that take an ActionCallback message. Besides those, it
 * declares generic methods that accept and return a Throwable or any object, a varargs method,
 * exit, and a method returning an org.slf4j.Logger. Every method is abstract, so how messages are
 * produced or emitted depends entirely on the implementing class.
 */
package mu;

import app.function.ActionCallback;

import b7.l_2;
import b7.m_2;

public interface b_2 extends org.slf4j.Logger {

    /**
     * The callback overloads come in four shapes of five methods each. D, f0, q, t0 and u0 take a
     * Marker, a Throwable and a callback in that order. e0, i, j, l0 and z take a Marker and a
     * callback. Q, b, r, r0 and v0 take a Throwable and a callback. E, a, a0, l and s0 take the
     * callback alone.
     */
    void D(
            @m_2 org.slf4j.Marker marker,
            @m_2 Throwable t,
            @l_2 ActionCallback<? extends Object> msg
    );

    void E(@l_2 ActionCallback<? extends Object> msg);

    void Q(@m_2 Throwable t, @l_2 ActionCallback<? extends Object> msg);

    void a(@l_2 ActionCallback<? extends Object> msg);

    void a0(@l_2 ActionCallback<? extends Object> msg);

    void b(@m_2 Throwable t, @l_2 ActionCallback<? extends Object> msg);

    void e0(@m_2 org.slf4j.Marker marker, @l_2 ActionCallback<? extends Object> msg);

    void exit();

    void f0(
            @m_2 org.slf4j.Marker marker,
            @m_2 Throwable t,
            @l_2 ActionCallback<? extends Object> msg
    );

    void i(@m_2 org.slf4j.Marker marker, @l_2 ActionCallback<? extends Object> msg);

    void j(@m_2 org.slf4j.Marker marker, @l_2 ActionCallback<? extends Object> msg);

    void l(@l_2 ActionCallback<? extends Object> msg);

    void l0(@m_2 org.slf4j.Marker marker, @l_2 ActionCallback<? extends Object> msg);

    /**
     * The return type is the same T as the argument, so a caller keeps the exact Throwable subtype
     * it passed in without casting.
     */
    @l_2
    <T extends Throwable> T o(@l_2 T throwable);

    void p(@l_2 Object... params);

    <T> T p0(T object);

    void q(
            @m_2 org.slf4j.Marker marker,
            @m_2 Throwable t,
            @l_2 ActionCallback<? extends Object> msg
    );

    void r(@m_2 Throwable t, @l_2 ActionCallback<? extends Object> msg);

    void r0(@m_2 Throwable t, @l_2 ActionCallback<? extends Object> msg);

    void s0(@l_2 ActionCallback<? extends Object> msg);

    void t0(
            @m_2 org.slf4j.Marker marker,
            @m_2 Throwable t,
            @l_2 ActionCallback<? extends Object> msg
    );

    @l_2
    org.slf4j.Logger u();

    void u0(
            @m_2 org.slf4j.Marker marker,
            @m_2 Throwable t,
            @l_2 ActionCallback<? extends Object> msg
    );

    void v0(@m_2 Throwable t, @l_2 ActionCallback<? extends Object> msg);

    <T extends Throwable> void x(@l_2 T throwable);

    void z(@m_2 org.slf4j.Marker marker, @l_2 ActionCallback<? extends Object> msg);
}
