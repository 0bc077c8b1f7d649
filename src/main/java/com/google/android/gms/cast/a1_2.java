/*
 * Keeps the items and custom data it is given at construction and forwards them when e runs.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzap;

import org.json.JSONObject;

/**
 * Operation that passes an array of items and custom data to the client's channel.
 */
final class a1_2 extends x1_2 {

  final v_2[] d;

  final JSONObject e;

  /**
   * This is the same client that is passed to the superclass, and e uses it to reach z_2.X.
   */
  final z_2 f;

  a1_2(
      z_2 castClient,
      com.google.android.gms.common.api.k_2 apiClient,
      v_2[] items,
      JSONObject customData) {
    super(castClient, apiClient);
    this.d = items;
    this.e = customData;
    this.f = castClient;
  }

  @Override
  protected final void e(com.google.android.gms.cast.internal.V_2 cast) throws zzap {
    // Only items and customData change from one call to the next; the other arguments to i are
    // fixed at 0, -1L, 0, null and null.
    JSONObject customData = this.e;
    v_2[] items = this.d;
    z_2.X(f)
        .i(
            f(),
            0,
            -1L,
            items,
            0,
            null,
            null,
            customData);
  }
}
