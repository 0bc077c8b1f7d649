/*
 * Builds a request that, when run, makes one call to z_2's channel with the stored item ID and
 * custom JSON, and fixed values for the other arguments.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzap;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class g1_2 extends x1_2 {
    final int d;
    final JSONObject e;
    final z_2 f;

    g1_2(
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
        // The other slots get 0, -1L and nulls, so only the item ID and custom data change from
        // one request to the next. A zzap thrown by the channel propagates out.
        z_2.X(f).i(f(), 0, -1L, null, 0, null, d, e);
    }
}
