/*
 * Deprecated facade over the Cast media channel: each public request method packs its arguments
 * into a request object, along with this instance and the GoogleApiClient, then hands it to the
 * client's m method and returns the resulting PendingResult of a_2. The t_2 object in b holds the
 * media state. Incoming channel messages reach it through a, and the getters read it under the
 * lock object a. The static helpers at the end give request and callback classes access to b, c,
 * the lock and the four listeners, and V maps a queue item id to its index. The constructor wires
 * the f1_2 callback and the u1_2 object into t_2 before any request method can run.
 */
package com.google.android.gms.cast;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.cast.internal.t_2;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import org.json.JSONObject;

/**
 * Implements e_2.e_3, whose a callback receives a message for a device and namespace. The listener
 * fields are plain fields with no synchronization, and setting one replaces any earlier listener.
 */
@Deprecated
@SuppressLint({"MissingRemoteException"})
public class z_2 implements com.google.android.gms.cast.e_2.e_3  {
	public static final int       i           = 0;
	public static final int       j           = 1;
	public static final int       k           = 2;
	public static final int       l           = 0;

	public static final int       m           = 2100;
    public static final int       n           = 2101;
    public static final int       o           = 2102;
    public static final int       p           = 2103;

    // Same value as t_2.C, exposed on this public class.
    @NonNull public static final  String h    = t_2.C;
    // Listener slots, one per interface below: f is set by K and fired by Z, d by L and a0, e by M
    // and b0, g by N and c0. Null means no callback.
    @Nullable private             c_2         d;
    @Nullable private             d_2         e;
    @Nullable private             b_2         f;
    @Nullable private             e_2         g;

    // Lock held by the getters while they read b; Y hands the same object to helper classes.
    private final Object a                    = new Object();
    // Built once in the constructor and exposed to helper classes through X.
    private final t_2    b;
    // Created in the constructor and passed to b.e; W exposes it.
    private final u1_2   c;

    // Result type of every PendingResult returned here; m may give null custom data.
    @Deprecated
    public interface a_2 extends Result {
        @Nullable
        JSONObject m();
    }

    // b_2 to e_2 are one-method callbacks with no arguments; which event fires each depends on
    // whoever calls Z, a0, b0 and c0.
    @Deprecated
    public interface b_2 {
    	void a();
    }

    @Deprecated
    public interface c_2 {
        void c();
    }

    @Deprecated
    public interface d_2 {
        void b();
    }

    @Deprecated
    public interface e_2  {
        void d();
    }

    // t_2 is built with null, and the f1_2 callback is installed through y. c is assigned before
    // b.e receives it, so b is never handed a null reference.
    public z_2() {
        this.b = new t_2(null);
        this.b.y(new f1_2(this));
        this.c = new u1_2(this);
        this.b.e(this.c);
    }

    @NonNull
    public PendingResult<a_2> A(@NonNull GoogleApiClient client, int itemId, @Nullable JSONObject customData) {
        // The h1_2 request gets this instance as well as the client, the pattern every request
        // method here follows.
        return client.m(new h1_2(this, client, itemId, customData));
    }
    @NonNull
    public PendingResult<a_2> B(@NonNull GoogleApiClient client, @NonNull int[] itemIds, @Nullable JSONObject customData) throws IllegalArgumentException {
        return client.m(new b1_2(this, client, itemIds, customData));
    }

    @NonNull
    public PendingResult<a_2> C(@NonNull GoogleApiClient client, @NonNull int[] itemIds, int insertBeforeItemId, @Nullable JSONObject customData) throws IllegalArgumentException {
        return client.m(new c1_2(this, client, itemIds, insertBeforeItemId, customData));
    }

    @NonNull
    public PendingResult<a_2> D(@NonNull GoogleApiClient client, int itemId, @Nullable JSONObject customData) {
        return client.m(new g1_2(this, client, itemId, customData));
    }

    @NonNull
    public PendingResult<a_2> E(@NonNull GoogleApiClient client, @NonNull MediaQueueItem[] items, @Nullable JSONObject customData) {
        return client.m(new a1_2(this, client, items, customData));
    }

    @NonNull
    public PendingResult<a_2> F(@NonNull GoogleApiClient client) {
        return client.m(new s1_2(this, client));
    }

    // G and H are shorthands for I. G fills resumeState 0 and null custom data, and H fills only
    // null custom data.
    @NonNull
    public PendingResult<a_2> G(@NonNull GoogleApiClient client, long position) {
        return this.I(client, position, 0, null);
    }
    @NonNull
    public PendingResult<a_2> H(@NonNull GoogleApiClient client, long position, int resumeState) {
        return this.I(client, position, resumeState, null);
    }
    @NonNull
    public PendingResult<a_2> I(@NonNull GoogleApiClient client, long position, int resumeState, @Nullable JSONObject customData) {
        // The p1_2 request receives position, resumeState and customData unchanged from whichever
        // overload called I.
        return client.m(new p1_2(this, client, position, resumeState, customData));
    }

    @NonNull
    public PendingResult<a_2> J(@NonNull GoogleApiClient client, @NonNull long[] activeTrackIds) {
        return client.m(new V0_2(this, client, activeTrackIds));
    }

    // K, L, M and N overwrite the matching slot; passing null stops that callback.
    public void K(@Nullable b_2 listener) {
        this.f = listener;
    }

    public void L(@Nullable c_2 listener) {
        this.d = listener;
    }

    public void M(@Nullable d_2 listener) {
        this.e = listener;
    }

    public void N(@Nullable e_2 listener) {
        this.g = listener;
    }

    // Delegates to P with null custom data; Q to R, T to U, l to m and n to o follow the same
    // pattern.
    @NonNull
    public PendingResult<a_2> O(@NonNull GoogleApiClient client, boolean autoplay) {
        return this.P(client, autoplay, null);
    }

    @NonNull
    public PendingResult<a_2> P(@NonNull GoogleApiClient client, boolean autoplay, @Nullable JSONObject customData) {
        return client.m(new r1_2(this, client, autoplay, customData));
    }

    @NonNull
    public PendingResult<a_2> Q(@NonNull GoogleApiClient client, double volume) throws IllegalArgumentException {
        return this.R(client, volume, null);
    }

    @NonNull
    public PendingResult<a_2> R(@NonNull GoogleApiClient client, double volume, @Nullable JSONObject customData) throws IllegalArgumentException {
        return client.m(new q1_2(this, client, volume, customData));
    }

    @NonNull
    public PendingResult<a_2> S(@NonNull GoogleApiClient client, @NonNull C_2 trackStyle) {
        return client.m(new W0_2(this, client, trackStyle));
    }

    @NonNull
    public PendingResult<a_2> T(@NonNull GoogleApiClient client) {
        return this.U(client, null);
    }

    @NonNull
    public PendingResult<a_2> U(@NonNull GoogleApiClient client, @Nullable JSONObject customData) {
        return client.m(new n1_2(this, client, customData));
    }

    @Override
    public void a(@NonNull CastDevice castDevice, @NonNull String namespace, @NonNull String message) {
        // Only the message text is forwarded to b.w; castDevice and namespace are not used here.
        this.b.w(message);
    }

    public long b() {
        // Reads from b are taken under lock a, as in c, d and f, so they do not interleave with
        // other code holding the same lock.
        synchronized(this.a) {
            return this.b.N();
        }
    }

    @Nullable
    public MediaInfo c() {
        synchronized(this.a) {
            return this.b.s();
        }
    }

    @Nullable
    public MediaStatus d() {
        synchronized(this.a) {
            return this.b.t();
        }
    }

    @NonNull
    public String e() {
        // Unlike the other getters, this reads b.b without taking the lock.
        return this.b.b();
    }

    public long f() {
        synchronized(this.a) {
            return this.b.P();
        }
    }

    @NonNull
    public PendingResult<a_2> g(@NonNull GoogleApiClient client, @NonNull MediaInfo mediaInfo) {
        // g, h, i and j all end in k, filling missing arguments with autoplay true, position -1L,
        // no active track ids and no custom data. For example, h(client, info, false) becomes
        // k(client, info, false, -1L, null, null).
        return this.k(client, mediaInfo, true, -1L, null, null);
    }

    @NonNull
    public PendingResult<a_2> h(@NonNull GoogleApiClient client, @NonNull MediaInfo mediaInfo, boolean autoplay) {
        return this.k(client, mediaInfo, autoplay, -1L, null, null);
    }

    @NonNull
    public PendingResult<a_2> i(@NonNull GoogleApiClient client, @NonNull MediaInfo mediaInfo, boolean autoplay, long position) {
        return this.k(client, mediaInfo, autoplay, position, null, null);
    }

    @NonNull
    public PendingResult<a_2> j(@NonNull GoogleApiClient client, @NonNull MediaInfo mediaInfo, boolean autoplay, long position, @Nullable JSONObject customData) {
        return this.k(client, mediaInfo, autoplay, position, null, customData);
    }

    @NonNull
    public PendingResult<a_2> k(@NonNull GoogleApiClient client, @NonNull MediaInfo mediaInfo, boolean autoplay, long position, @Nullable long[] activeTrackIds, @Nullable JSONObject customData) {
        return client.m(new l1_2(this, client, mediaInfo, autoplay, position, activeTrackIds, customData));
    }

    @NonNull
    public PendingResult<a_2> l(@NonNull GoogleApiClient client) {
        return this.m(client, null);
    }

    @NonNull
    public PendingResult<a_2> m(@NonNull GoogleApiClient client, @Nullable JSONObject customData) {
        return client.m(new m1_2(this, client, customData));
    }

    @NonNull
    public PendingResult<a_2> n(@NonNull GoogleApiClient client) {
        return this.o(client, null);
    }

    @NonNull
    public PendingResult<a_2> o(@NonNull GoogleApiClient client, @Nullable JSONObject customData) {
        return client.m(new o1_2(this, client, customData));
    }

    @NonNull
    public PendingResult<a_2> p(@NonNull GoogleApiClient client, @NonNull MediaQueueItem item, @NonNull JSONObject customData) throws IllegalArgumentException {
        // Wraps the single item in a one-element array and delegates to s with beforeItemId 0.
        return this.s(client, new MediaQueueItem[]{item}, 0, customData);
    }

    @NonNull
    public PendingResult<a_2> q(@NonNull GoogleApiClient client, @NonNull MediaQueueItem item, int beforeItemId, long position, @Nullable JSONObject customData) {
        return client.m(new Z0_2(this, client, item, beforeItemId, position, customData));
    }

    @NonNull
    public PendingResult<a_2> r(@NonNull GoogleApiClient client, @NonNull MediaQueueItem item, int beforeItemId, @Nullable JSONObject customData) {
        // Delegates to q with position -1L.
        return this.q(client, item, beforeItemId, -1L, customData);
    }

    @NonNull
    public PendingResult<a_2> s(@NonNull GoogleApiClient client, @NonNull MediaQueueItem[] items, int beforeItemId, @Nullable JSONObject customData) throws IllegalArgumentException {
        return client.m(new Y0_2(this, client, items, beforeItemId, customData));
    }

    @NonNull
    public PendingResult<a_2> t(@NonNull GoogleApiClient client, int itemId, long position, @Nullable JSONObject customData) {
        return client.m(new i1_2(this, client, itemId, position, customData));
    }

    @NonNull
    public PendingResult<a_2> u(@NonNull GoogleApiClient client, int itemId, @Nullable JSONObject customData) {
        // Delegates to t with position -1L.
        return this.t(client, itemId, -1L, customData);
    }

    @NonNull
    public PendingResult<a_2> v(@NonNull GoogleApiClient client, @NonNull MediaQueueItem[] items, int playbackFlags, int itemId, long playbackStartPositionMs, @Nullable JSONObject customData) throws IllegalArgumentException {
        return client.m(new X0_2(this, client, items, playbackFlags, itemId, playbackStartPositionMs, customData));
    }

    @NonNull
    public PendingResult<a_2> w(@NonNull GoogleApiClient client, @NonNull MediaQueueItem[] items, int playbackFlags, int itemId, @Nullable JSONObject customData) throws IllegalArgumentException {
        // Delegates to v with playbackStartPositionMs -1L.
        return this.v(client, items, playbackFlags, itemId, -1L, customData);
    }

    @NonNull
    public PendingResult<a_2> x(@NonNull GoogleApiClient client, int itemId, int newIndex, @Nullable JSONObject customData) {
        return client.m(new k1_2(this, client, itemId, newIndex, customData));
    }

    @NonNull
    public PendingResult<a_2> y(@NonNull GoogleApiClient client, @Nullable JSONObject customData) {
        return client.m(new e1_2(this, client, customData));
    }

    @NonNull
    public PendingResult<a_2> z(@NonNull GoogleApiClient client, @Nullable JSONObject customData) {
        return client.m(new d1_2(this, client, customData));
    }

    // Returns the queue index of the item with the given id, or -1 if there is none.
    static int V(z_2 player, int itemId) {
        // Takes one status through d(), which locks only for that read, so the loop scans a single
        // status object rather than re-reading it per item.
        MediaStatus status = player.d();
        if (status == null) {
            return -1;
        } else {
            // Linear scan; null entries are skipped. With ids 5, 9 and 12 at indices 0 to 2,
            // itemId 9 returns 1 and itemId 7 returns -1.
            for(int i = 0; i < status.q6(); ++i) {
                MediaQueueItem item = status.o6(i);
                if (item != null && item.b6() == itemId) {
                    return i;
                }
            }
            return -1;
        }
    }

    // W, X and Y give package classes access to this instance's private fields.
    static u1_2 W(z_2 player) {
        return player.c;
    }

    static t_2 X(z_2 player) {
        return player.b;
    }

    static Object Y(z_2 player) {
        return player.a;
    }

    // Notify the registered listener, if any.
    static void Z(z_2 player) {
        // Reading the field once into a local means a concurrent K(null) between the check and the
        // call cannot cause a NullPointerException.
        b_2 listener = player.f;
        if (listener != null) {
            listener.a();
        }
    }

    static void a0(z_2 player) {
        // Same local-copy pattern as Z, for the c_2 listener set by L.
        c_2 listener = player.d;
        if (listener != null) {
            listener.c();
        }
    }

    static void b0(z_2 player) {
        // Same local-copy pattern as Z, for the d_2 listener set by M.
        d_2 listener = player.e;
        if (listener != null) {
            listener.b();
        }
    }

    static void c0(z_2 player) {
        // Same local-copy pattern as Z, for the e_2 listener set by N.
        e_2 listener = player.g;
        if (listener != null) {
            listener.d();
        }
    }
}
