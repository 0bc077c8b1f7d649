/*
 * Subclass of x1_2 that stores a JSON object. Its e passes f() and that object to S on the value
 * that z_2.X returns for the owner, and lets zzap propagate.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzap;

import org.json.JSONObject;

final class o1_2 extends x1_2 {
    final JSONObject d;
    final z_2 e;

    o1_2(z_2 owner, com.google.android.gms.common.api.k_2 gac, JSONObject requestData) {
        super(owner, gac);
        this.d = requestData;
        this.e = owner;
    }

    @Override
    protected final void e(com.google.android.gms.cast.internal.V_2 castResult) throws zzap {
        z_2.X(e).S(f(), d);
    }
}
