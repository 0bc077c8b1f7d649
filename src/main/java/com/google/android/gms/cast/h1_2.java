/*
 * Looks up the stored item ID through z_2. Unless that lookup returns -1, it calls z_2's channel
 * with a one-element array holding the ID and the stored custom data.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzap;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

final class h1_2 extends x1_2 {
    final int d;
    final JSONObject e;
    final z_2 f;

    h1_2(
            final z_2 client,
            final GoogleApiClient googleApiClient,
            final int itemId,
            final JSONObject customData) {
        super(client, googleApiClient);
        this.d = itemId;
        this.e = customData;
        this.f = client;
    }

    @Override
    protected final void e(com.google.android.gms.cast.internal.V_2 castResult) throws zzap {
        final z_2 client = this.f;
        final int itemId = this.d;

        // When the lookup returns -1, the request completes at once with status code 0 and the
        // channel is never called.
        if (z_2.V(client, itemId) == -1) {
            final Status status = new Status(0);
            this.setResult(new w1_2(this, status));
        } else {
            // The channel call takes an int array, so the single ID is wrapped in one.
            z_2.X(client).Z(this.f(), new int[]{itemId}, e);
        }
    }
}
