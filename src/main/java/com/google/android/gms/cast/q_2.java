/*
 * Holds immutable playback settings: an autoplay flag, a long time value, a playback rate, an
 * optional array of track ids, custom JSON and two optional strings. Instances come from the
 * package-private constructor, usually through the nested builder a_2. The builder's defaults are
 * autoplay true, time -1 and rate 1.0. Only the builder's h checks the rate against
 * PLAYBACK_RATE_MIN and PLAYBACK_RATE_MAX.
 */
package com.google.android.gms.cast;

import androidx.annotation.O_2;
import androidx.annotation.Q_2;

import org.json.JSONObject;

/**
 * Options holding, among others, a playback rate; built with {@link q_2.a_2}.
 */
public class q_2 {

    /** The minimum value for the playback rate. */
    public static final double PLAYBACK_RATE_MIN = 0.5d;

    /** The maximum value for the playback rate. */
    public static final double PLAYBACK_RATE_MAX = 2.0d;

    private final boolean a;
    private final long b;
    private final double playbackRate;
    /**
     * Stored by reference, so changes a caller makes later to the array it gave the builder show
     * up through a().
     */
    @Q_2
    private final long[] d;
    @Q_2
    private final JSONObject e;

    @Q_2
    private final String f;
    @Q_2
    private final String g;

    q_2(
            boolean autoplay,
            long currentTime,
            double playbackRate,
            long[] activeTrackIds,
            JSONObject customData,
            String entity,
            String contentType,
            G0_2 marker) {
        this.a = autoplay;
        this.b = currentTime;
        this.playbackRate = playbackRate;
        this.d = activeTrackIds;
        this.e = customData;
        this.f = entity;
        this.g = contentType;
    }

    @Q_2
    public long[] a() {
        return d;
    }

    public boolean b() {
        return a;
    }

    @Q_2
    public String c() {
        return f;
    }

    @Q_2
    public String d() {
        return g;
    }

    @Q_2
    public JSONObject e() {
        return e;
    }

    public long f() {
        return b;
    }

    /**
     * Returns the playback rate.
     */
    public double g() {
        return playbackRate;
    }

    /**
     * Helps in constructing a {@link q_2} object.
     */
    public static class a_2 {

        private long[] d;
        /**
         * A builder that is never configured produces autoplay true, time -1 and rate 1.0, since
         * these field values are passed unchanged to the built instance.
         */
        private boolean a = true;

        @Q_2
        private JSONObject e;
        @Q_2
        private String f;
        @Q_2
        private String g;

        private long b = -1L;
        private double playbackRate = 1d;

        @O_2
        public a_2 b(@O_2 long[] activeTrackIds) {
            this.d = activeTrackIds;
            return this;
        }

        @O_2
        public a_2 c(boolean autoplay) {
            this.a = autoplay;
            return this;
        }

        @O_2
        public a_2 d(@Q_2 String entity) {
            this.f = entity;
            return this;
        }

        @O_2
        public a_2 e(@Q_2 String contentType) {
            this.g = contentType;
            return this;
        }

        @O_2
        public a_2 f(@Q_2 JSONObject customData) {
            this.e = customData;
            return this;
        }

        @O_2
        public a_2 g(long currentTime) {
            this.b = currentTime;
            return this;
        }

        /**
         * Sets the playback rate, which has to be between
         * {@link q_2#PLAYBACK_RATE_MIN} and {@link q_2#PLAYBACK_RATE_MAX}.
         */
        @O_2
        public a_2 h(double playbackRate) {
            // Double.compare is used rather than < and >, so NaN is rejected as well: compare
            // ranks NaN above every other double, which makes it greater than PLAYBACK_RATE_MAX.
            // Both bounds are inclusive, so 0.5 and 2.0 pass while 0.49 and 2.01 throw.
            if (Double.compare(playbackRate, PLAYBACK_RATE_MAX) > 0
                    || Double.compare(playbackRate, PLAYBACK_RATE_MIN) < 0) {
                throw new IllegalArgumentException(
                        "playbackRate must be between PLAYBACK_RATE_MIN and PLAYBACK_RATE_MAX");
            }
            // Reached only for values in range, so a rejected value leaves the earlier rate in
            // place.
            this.playbackRate = playbackRate;
            return this;
        }

        /**
         * Build and returns a {@link q_2}.
         */
        @O_2
        public q_2 a() {
            // Each call builds a new q_2 from the current fields. The array and JSON are handed
            // over by reference, not copied.
            return new q_2(a, b, playbackRate, d, e, f,
                    g, null);
        }
    }
}
