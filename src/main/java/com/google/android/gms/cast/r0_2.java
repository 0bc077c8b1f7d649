/*
 * Runnable that, when run, calls the static z0_2.u with the stored y0_2's a field and the stored
 * f_2 value.
 */
package com.google.android.gms.cast;

public final class r0_2 implements Runnable {
    public final y0_2 a;
    public final com.google.android.gms.cast.internal.f_2 b;

    public r0_2(y0_2 target, com.google.android.gms.cast.internal.f_2 result) {
        this.a = target;
        this.b = result;
    }

    @Override
    public final void run() {
        z0_2.u(
                this.a.a, this.b);
    }
}
