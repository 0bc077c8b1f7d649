/*
 * Listens for events and forwards four of them (zzc, zzd, zzk and zzm) to static hooks on the
 * wrapped z_2, passing that instance each time. The other overridden callbacks have empty bodies,
 * so their events stop here.
 */
package com.google.android.gms.cast;

import java.util.List;

final class f1_2 implements com.google.android.gms.cast.internal.r_2 {
    /**
     * The z_2 that receives the forwarded events. It is set once at construction and passed to
     * every hook call.
     */
    final z_2 a;

    f1_2(final z_2 client) {
        this.a = client;
    }

    /**
     * The item-ID, media-error and item-list callbacks from here through f do nothing, so their
     * arguments never reach z_2.
     */
    @Override
    public final void a(int[] itemIds, int changeType) {

    }

    @Override
    public final void b(int[] itemIds) {

    }

    @Override
    public final void c(MediaError mediaError) {

    }

    @Override
    public final void d(v_2[] items) {

    }

    @Override
    public final void e(int[] itemIds) {

    }

    @Override
    public final void f(List items, List itemIds, int changeType) {

    }

    @Override
    public final void zza() {

    }

    @Override
    public final void zzc() {
        z_2.Z(a);
    }

    @Override
    public final void zzd() {
        z_2.a0(a);
    }

    @Override
    public final void zzh(int[] itemIds) {

    }

    @Override
    public final void zzk() {
        z_2.b0(a);
    }

    @Override
    public final void zzl() {

    }

    @Override
    public final void zzm() {
        z_2.c0(a);
    }
}
