/*
 * Subclass of x1_2 that holds a boolean and custom JSON. Its e passes f(), the boolean and the
 * JSON to n on the value that z_2.X returns for the owner, and lets zzap propagate to the caller.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzap;

import org.json.JSONObject;

final class r1_2 extends x1_2 {
    final boolean d;
    final JSONObject e;
    final z_2 f;

    r1_2(z_2 owner, com.google.android.gms.common.api.k_2 gac, boolean enabled,
                             JSONObject customData) {
        super(owner, gac);
        this.d = enabled;
        this.e = customData;
        this.f = owner;
    }

    @Override
    protected final void e(com.google.android.gms.cast.internal.V_2 castResult) throws zzap {
        z_2.X(f).n(this.f(), d, e);
    }
}
