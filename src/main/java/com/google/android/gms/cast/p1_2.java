/*
 * Subclass of x1_2 that captures a long position, an int state and custom JSON. Its e packs them
 * into a w_2 through that class's builder, then passes the result with f() to k on the value that
 * z_2.X returns for the owner.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzap;

import org.json.JSONObject;

final class p1_2 extends x1_2 {
    final long d;
    final int e;
    final JSONObject f;
    final z_2 g;

    p1_2(z_2 owner, com.google.android.gms.common.api.k_2 gac, long position, int resumeState,
                       JSONObject customData) {
        super(owner, gac);
        this.d = position;
        this.e = resumeState;
        this.f = customData;
        this.g = owner;
    }

    @Override
    protected final void e(com.google.android.gms.cast.internal.V_2 castResult) throws zzap {
        com.google.android.gms.cast.internal.t_2 castMediaChannel = z_2.X(g);
        com.google.android.gms.cast.internal.v_2 castSession = this.f();
        // A new w_2 is built on every run of e from values fixed at construction, so repeated runs
        // send the same values.
        w_2.a_2 builder = new w_2.a_2();
        builder.d(d);
        builder.e(e);
        builder.b(f);
        castMediaChannel.k(castSession, builder.a());
    }
}
