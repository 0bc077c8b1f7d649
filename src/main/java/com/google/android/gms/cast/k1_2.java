/*
 * Checks an item ID and a target index, reads the current media status from z_2, and picks the
 * queue item at a derived position. It then passes the item's ID and that item's ID to the
 * channel, together with the custom data. Every failed check ends the request early with a status
 * result instead of calling the channel.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzap;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.util.Locale;

import org.json.JSONObject;

final class k1_2 extends x1_2 {
    final int d;
    final int e;
    final JSONObject f;
    final z_2 g;

    k1_2(
            final z_2 client,
            final GoogleApiClient googleApiClient,
            final int itemId,
            final int newIndex,
            final JSONObject customData) {
        super(client, googleApiClient);
        this.d = itemId;
        this.e = newIndex;
        this.f = customData;
        this.g = client;
    }

    @Override
    protected final void e(com.google.android.gms.cast.internal.V_2 castResult) throws zzap {
        final z_2 client = this.g;
        final int itemId = this.d;

        // A result of -1 is treated as not found and ends the request as a status-0 result.
        int index = z_2.V(client, itemId);
        if (index == -1) {
            Status status = new Status(0);
            this.setResult(new w1_2(this, status));
            return;
        }

        // A negative target fails with status 2001, and the bad value is included in the message.
        if (e < 0) {
            Status status = new Status(2001, String.format(Locale.ROOT, "Invalid request: Invalid newIndex %d.", e));
            this.setResult(new w1_2(this, status));
            return;
        }

        // When the target equals the current index, there is nothing to send, and the request
        // reports status 0.
        if (index == e) {
            Status status = new Status(0);
            this.setResult(new w1_2(this, status));
            return;
        }

        final x_2 mediaStatus = client.d();
        if (mediaStatus == null) {
            Status status = new Status(2001, String.format(Locale.ROOT, "Invalid request: Invalid MediaStatus"));
            this.setResult(new w1_2(this, status));
            return;
        }

        // When moving forward, the item goes before the one that follows the target position.
        final v_2 queueItem = mediaStatus.o6((e > index ? (e + 1) : e));

        // Example: moving from index 2 to 4 looks up position 5, and moving from 2 to 1 looks up
        // position 1. If o6 returns null, 0 is sent as the ID.
        final int insertBeforeItemId = (queueItem != null)
                ? queueItem.b6()
                : 0;
        // The item goes to the channel as a one-element array, together with the ID found above.
        z_2.X(client).a0(this.f(), new int[]{itemId}, insertBeforeItemId, f);
    }
}
