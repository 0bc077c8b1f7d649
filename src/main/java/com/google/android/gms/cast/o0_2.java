/*
 * Takes a W_2 client and a TaskCompletionSource. It builds an h_2 value from the client's context,
 * passes it through b_2.a5, and sends the result to the client's service through j5. Only after
 * that call returns is the task given a null result, so a RemoteException propagates and leaves
 * the task incomplete here.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class o0_2 implements com.google.android.gms.common.api.internal.w_2 {
    @Override
    public final void accept(Object object, Object object2) throws RemoteException {
        com.google.android.gms.common.internal.e_2 client = (com.google.android.gms.cast.internal.W_2) object;
        TaskCompletionSource<Void> taskCompletionSource = (TaskCompletionSource) object2;
        int i = z0_2.z;
        com.google.android.gms.common.api.h_2 settings =
                com.google.android.gms.common.api.h_2.S5(client.getContext()).a();
        ((com.google.android.gms.cast.internal.k_2) client.getService())
                .j5(com.google.android.gms.common.api.b_2.a5(settings));
        taskCompletionSource.setResult(null);
    }
}
