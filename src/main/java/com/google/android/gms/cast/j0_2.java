/*
 * Captures a z0_2, an application ID and a session ID. On accept it hands them, together with the
 * Cast client and the task source, to the static z0_2.n.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class j0_2 implements RemoteCall {
    public final z0_2 a;
    public final String b;
    public final String c;

    public j0_2(
            final z0_2 client,
            final String applicationId,
            final String sessionId,
            final A0_2 launchOptions) {
        this.a = client;
        this.b = applicationId;
        this.c = sessionId;
    }

    @Override
    public final void accept(Object client, Object completionSource) throws RemoteException {
        // The client and completion source arrive as Object and are cast here, so an argument of
        // any other type throws ClassCastException before n runs.
        z0_2.n(a,
                b,
                c,
                null,
                (com.google.android.gms.cast.internal.W_2) client,
                (TaskCompletionSource) completionSource);
    }
}
