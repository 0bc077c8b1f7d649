package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzap;

import org.json.JSONObject;

/**
 * Operation that passes a single item, an index, a position and custom data to the client's
 * channel.
 */
final class Z0_2 extends x1_2 {

  final v_2 d;

  final int e;

  final long f;

  final JSONObject g;

  final z_2 h;

  Z0_2(
      z_2 castClient,
      com.google.android.gms.common.api.k_2 apiClient,
      v_2 item,
      int index,
      long position,
      JSONObject customData) {
    super(castClient, apiClient);
    this.d = item;
    this.e = index;
    this.f = position;
    this.g = customData;
    this.h = castClient;
  }

  @Override
  protected final void e(com.google.android.gms.cast.internal.V_2 cast) throws zzap {
    // The single item is wrapped in a one-element array; index, the two zeros, position and custom
    // data are passed in that order.
    v_2[] items = {d};
    z_2.X(h)
        .X(
            f(),
            items,
            e,
            0,
            0,
            f,
            g);
  }
}
