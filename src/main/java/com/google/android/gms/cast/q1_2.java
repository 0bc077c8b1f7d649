/*
 * Subclass of x1_2 that carries a playback rate and custom JSON. Its e forwards f(), the rate as
 * given and the JSON to o on the value that z_2.X returns for the owner.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzap;

import org.json.JSONObject;

final class q1_2 extends x1_2 {
    final double d;
    final JSONObject e;
    final z_2 f;

    q1_2(z_2 owner, com.google.android.gms.common.api.k_2 gac, double playbackRate,
                                    JSONObject customData) {
        super(owner, gac);
        this.d = playbackRate;
        this.e = customData;
        this.f = owner;
    }

    @Override
    protected final void e(com.google.android.gms.cast.internal.V_2 castResult) throws zzap {
        z_2.X(f).o(this.f(), d, e);
    }
}
