/*
 * Sends one request to the connected Cast service and then completes the task with a null result.
 * The service stub comes from the client passed in, and the request carries a token built from
 * that client's context.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class f0_2 implements RemoteCall {
    @Override
    public final void accept(Object client, Object completionSource) throws RemoteException {
        com.google.android.gms.common.internal.e_2 castClient = (com.google.android.gms.cast.internal.W_2) client;
        TaskCompletionSource taskSource = (TaskCompletionSource) completionSource;

        int requestCode = z0_2.z;
        com.google.android.gms.common.api.h_2 builtCallerInfo =
                com.google.android.gms.common.api.h_2.S5(castClient.getContext()).a();
        ((com.google.android.gms.cast.internal.k_2) castClient.getService())
                .y3(com.google.android.gms.common.api.b_2.a5(builtCallerInfo));

        // The task succeeds with null once y3 returns. If y3 throws RemoteException, the exception
        // leaves accept before this line and the task is not completed here.
        taskSource.setResult(null);
    }
}
