/*
 * Deprecated interface that declares two asynchronous operations on a GoogleApiClient, one of
 * which also takes a receiver application ID. Each returns a PendingResult of h_2.c_2.
 */
package com.google.android.gms.cast;

import androidx.annotation.O_2;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

@Deprecated
public interface i_2 {
    @O_2
    PendingResult<h_2.c_2> startRemoteDisplay(
            @O_2 GoogleApiClient googleApiClient,
            @O_2 String receiverApplicationId);

    @O_2
    PendingResult<h_2.c_2> stopRemoteDisplay(
            @O_2 GoogleApiClient googleApiClient);
}
