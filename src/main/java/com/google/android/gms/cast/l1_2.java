/*
 * Builds an r_2 from the stored media info, autoplay flag, play position, active track IDs and
 * custom data. It then sends that value through z_2's channel with the current session, all while
 * holding z_2's lock object.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class l1_2 extends x1_2 {
    final MediaInfo d;
    final boolean e;
    final long f;
    final long[] g;
    final JSONObject h;
    final z_2 i;

    l1_2(
            final z_2 client,
            final GoogleApiClient googleApiClient,
            final MediaInfo mediaInfo,
            final boolean autoplay,
            final long playPosition,
            final long[] activeTrackIds,
            final JSONObject customData) {
        super(client, googleApiClient);
        this.d = mediaInfo;
        this.e = autoplay;
        this.f = playPosition;
        this.g = activeTrackIds;
        this.h = customData;
        this.i = client;
    }

    @Override
    protected final void e(com.google.android.gms.cast.internal.V_2 castResult) {
        final z_2 client = this.i;

        // Synchronizing on the object from z_2.Y serializes this send with any other code that
        // locks the same object.
        synchronized (z_2.Y(client)) {
            com.google.android.gms.cast.internal.t_2 channel = z_2.X(client);
            com.google.android.gms.cast.internal.v_2 session = this.f();
            // Each builder setter takes one captured constructor argument, and builder.a()
            // supplies the value passed to Q.
            r_2.a_2 builder = new r_2.a_2();
            builder.j(d);
            builder.e(e);
            builder.h(f);
            builder.b(g);
            builder.i(h);
            channel.Q(session, builder.a());
        }
    }
}
