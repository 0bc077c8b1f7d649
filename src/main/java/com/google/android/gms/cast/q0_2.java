/*
 * Builds a W_2 client from generic API options. buildClient casts apiOptions to e_2.c_2, checks it
 * through z_2.s with the message shown, and passes four of its fields, along with the context,
 * looper, settings and both listeners, to the W_2 constructor.
 */
package com.google.android.gms.cast;

import android.content.Context;
import android.os.Looper;

final class q0_2 extends com.google.android.gms.common.api.a_2.a_3 {

    @Override
    public final com.google.android.gms.common.api.a_2.f_2 buildClient(
            Context context,
            Looper looper,
            com.google.android.gms.common.internal.h_2 clientSettings,
            Object apiOptions,
            com.google.android.gms.common.api.k_2.b_2 connectedListener,
            com.google.android.gms.common.api.k_2.c_2 connectionFailedListener) {
        // The cast runs before the check, so a non-null object of another type fails with
        // ClassCastException rather than the message below.
        e_2.c_2 castOptions =
                (e_2.c_2) apiOptions;
        com.google.android.gms.common.internal.z_2.s(castOptions, "Setting the API options is required.");
        return new com.google.android.gms.cast.internal.W_2(
                context,
                looper,
                clientSettings,
                castOptions.a,
                castOptions.d,
                castOptions.c,
                castOptions.e,
                connectedListener, connectionFailedListener);
    }
}
