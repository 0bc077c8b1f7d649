/*
 * Looks up the stored item ID through z_2 and, when the lookup does not return -1, sends one
 * channel call with that ID, the stored long position and the custom data. A -1 result ends the
 * request with a status-0 result instead.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzap;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

final class i1_2 extends x1_2 {
    final int d;
    final long e;
    final JSONObject f;
    final z_2 g;

    i1_2(
            final z_2 client,
            final GoogleApiClient googleApiClient,
            final int itemId,
            final long position,
            final JSONObject customData) {
        super(client, googleApiClient);
        this.d = itemId;
        this.e = position;
        this.f = customData;
        this.g = client;
    }

    @Override
    protected final void e(com.google.android.gms.cast.internal.V_2 castResult) throws zzap {
        final z_2 client = this.g;
        final int itemId = this.d;

        if (z_2.V(client, itemId) == -1) {
            final Status status = new Status(0);
            this.setResult(new w1_2(this, status));
        } else {
            // Unlike g1_2, the item ID and the position go in the second and third slots and the
            // custom data goes last. The remaining slots get null or 0.
            z_2.X(client).i(this.f(), itemId, e, null, 0, null, null, f);
        }
    }
}
