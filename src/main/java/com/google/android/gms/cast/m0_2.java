/*
 * Stores a z0_2 and two id strings. When accept runs, it passes them, together with the client
 * cast to W_2 and the TaskCompletionSource, to the static z0_2.m.
 */
package com.google.android.gms.cast;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class m0_2 implements com.google.android.gms.common.api.internal.w_2 {
    public final z0_2 a;
    public final String b;
    public final String c;

    public m0_2(z0_2 castApi, String credentials, String applicationId, String sessionId) {
        this.a = castApi;
        this.b = applicationId;
        this.c = sessionId;
    }

    @Override
    public final void accept(Object object, Object object2) {
        // Both accept arguments are cast without checks, so any other types throw
        // ClassCastException.
        z0_2.m(a, null, this.b, this.c, (com.google.android.gms.cast.internal.W_2) object,
                (TaskCompletionSource) object2);
    }
}
