package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzap;

import org.json.JSONObject;

/**
 * Operation that passes an array of ids and custom data to the client's channel.
 */
final class b1_2 extends x1_2 {

  final int[] d;

  final JSONObject e;

  final z_2 f;

  b1_2(
      z_2 castClient,
      com.google.android.gms.common.api.k_2 apiClient,
      int[] itemIds,
      JSONObject customData) {
    super(castClient, apiClient);
    this.d = itemIds;
    this.e = customData;
    this.f = castClient;
  }

  @Override
  protected final void e(com.google.android.gms.cast.internal.V_2 cast) throws zzap {
    // The id array is the same reference given to the constructor, so changes made to it later are
    // what gets sent.
    z_2.X(f)
        .Z(f(), d, e);
  }
}
