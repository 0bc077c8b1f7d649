package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to store the data of an individual ad break.
 */
@I1.c_2.a_2(creator = "AdBreakInfoCreator")
@I1.c_2.g_2(1)
public class AdBreakInfo extends I1.a_2 {

    /**
     * Parcelable requires this static CREATOR; it must read ids 2 to 8 exactly as writeToParcel
     * writes them.
     */
    @NonNull
    public static final Parcelable.Creator<AdBreakInfo> CREATOR = new AdBreakInfoCreator();

    /**
     * Playback position of the ad break in milliseconds.
     */
    @I1.c_2.c_3(id = 2, getter = "getPlaybackPositionInMs")
    private final long playbackPositionInMs;

    /**
     * The ID of the ad break.
     */
    @I1.c_2.c_3(id = 3, getter = "getId")
    private final String id;

    /**
     * Duration of the ad break in milliseconds.
     */
    @I1.c_2.c_3(id = 4, getter = "getDurationInMs")
    private final long durationInMs;

    /**
     * Boolean that identifies if the ad break has been watched.
     */
    @I1.c_2.c_3(id = 5, getter = "isWatched")
    private final boolean watched;

    /**
     * The identifiers of the clips that are associated with this ad break.
     */
    @I1.c_2.c_3(id = 6, getter = "getBreakClipIds")
    private final String[] breakClipIds;

    /**
     * Boolean that identifies if the ad break is embedded or not.
     */
    @I1.c_2.c_3(id = 7, getter = "isEmbedded")
    private final boolean embedded;

    /**
     * Boolean that identifies if the ad break is expanded or not.
     */
    @I1.c_2.c_3(id = 8, getter = "isExpanded")
    private final boolean expanded;

    /**
     * Arguments are stored as given with no null checks or array copy.
     */
    @I1.c_2.b_2
    public AdBreakInfo(
            @I1.c_2.e_2(id = 2) long playbackPositionInMs,
            @I1.c_2.e_2(id = 3) @NonNull String id,
            @I1.c_2.e_2(id = 4) long durationInMs,
            @I1.c_2.e_2(id = 5) boolean watched,
            @I1.c_2.e_2(id = 6) @NonNull String[] breakClipIds,
            @I1.c_2.e_2(id = 7) boolean embedded,
            @I1.c_2.e_2(id = 8) boolean expanded) {
        this.playbackPositionInMs = playbackPositionInMs;
        this.id = id;
        this.durationInMs = durationInMs;
        this.watched = watched;
        this.breakClipIds = breakClipIds;
        this.embedded = embedded;
        this.expanded = expanded;
    }

    /**
     * Returns the duration of the ad break in milliseconds.
     */
    public long getDurationInMs() {
        return durationInMs;
    }

    /**
     * Returns the IDs of the clips that are associated with this ad break.
     */
    @NonNull
    public String[] getBreakClipIds() {
        // Returns the held array itself. Changing its elements changes this object's equality and
        // its JSON output.
        return breakClipIds;
    }

    /**
     * Returns the string identifying this object.
     */
    @NonNull
    public String getId() {
        return id;
    }

    /**
     * Returns the playback position of the ad break in milliseconds.
     */
    public long getPlaybackPositionInMs() {
        return playbackPositionInMs;
    }

    /**
     * Returns true if this ad break is embedded, or false otherwise.
     */
    public boolean isEmbedded() {
        return embedded;
    }

    /**
     * Returns true if this ad break is expanded, or false otherwise.
     */
    @G1.a_2
    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Returns true if this ad break has been watched, or false otherwise.
     */
    public boolean isWatched() {
        return watched;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AdBreakInfo)) {
            return false;
        }
        AdBreakInfo that = (AdBreakInfo) o;
        // Clip ids are compared by content with Arrays.equals rather than by array reference.
        return com.google.android.gms.cast.internal.a_2.m(id, that.id)
                && this.playbackPositionInMs == that.playbackPositionInMs
                && this.durationInMs == that.durationInMs
                && this.watched == that.watched
                && Arrays.equals(this.breakClipIds, that.breakClipIds)
                && this.embedded == that.embedded
                && this.expanded == that.expanded;
    }

    /**
     * Returns a JSONObject containing the information on this ad break.
     */
    @NonNull
    public final JSONObject f6() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            // Position and duration pass through a_2.b before going into the JSON. The other
            // fields are written as held.
            jsonObject.put("position", com.google.android.gms.cast.internal.a_2.b(playbackPositionInMs));
            jsonObject.put("isWatched", watched);
            jsonObject.put("isEmbedded", embedded);
            jsonObject.put("duration", com.google.android.gms.cast.internal.a_2.b(durationInMs));
            jsonObject.put("expanded", expanded);
            // When breakClipIds is null the key is left out. An empty array gives an empty JSON
            // array.
            if (breakClipIds != null) {
                JSONArray breakClipsIds = new JSONArray();
                for (String breakClipId : breakClipIds) {
                    breakClipsIds.put(breakClipId);
                }
                jsonObject.put("breakClipIds", breakClipsIds);
            }
        } catch (JSONException e) {
            // no-op
        }
        // A failed put is swallowed, so the object may hold only the keys added before the
        // failure.
        return jsonObject;
    }

    @Override
    public int hashCode() {
        // Only id is hashed. Breaks that differ in other fields share a hash but stay unequal
        // under equals.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Ids 2 to 8 here must stay in step with the annotated field ids and AdBreakInfoCreator.
        int start = I1.b_2.a(dest);
        I1.b_2.K(dest, 2, getPlaybackPositionInMs());
        I1.b_2.Y(dest, 3, getId(), false);
        I1.b_2.K(dest, 4, getDurationInMs());
        I1.b_2.g(dest, 5, isWatched());
        I1.b_2.Z(dest, 6, getBreakClipIds(), false);
        I1.b_2.g(dest, 7, isEmbedded());
        I1.b_2.g(dest, 8, isExpanded());
        I1.b_2.b(dest, start);
    }

    /**
     * Builder for {@link AdBreakInfo}.
     * <p> Requires the playback position in milliseconds as a parameter in the constructor.
     */
    public static class a_2 {

        /**
         * Only the playback position is required; it is fixed when the builder is created.
         */
        private final long playbackPositionInMs;
        private String id;
        private long durationInMs;
        private boolean watched;
        private boolean embedded;
        private String[] breakClipIds;
        private boolean expanded;

        /**
         * Constructor that accepts the playback position in milliseconds.
         */
        public a_2(long playbackPositionInMs) {
            this.playbackPositionInMs = playbackPositionInMs;
        }

        @NonNull
        public AdBreakInfo a() {
            // id and breakClipIds stay null unless d and b are called. durationInMs defaults to 0
            // and the three flags to false.
            return new AdBreakInfo(
                    playbackPositionInMs, id, durationInMs, watched, breakClipIds, embedded, expanded);
        }

        @NonNull
        public AdBreakInfo.a_2 b(@NonNull String[] breakClipsIds) {
            // The array is kept by reference, so later changes by the caller show up in the built
            // object.
            this.breakClipIds = breakClipsIds;
            return this;
        }

        @NonNull
        public AdBreakInfo.a_2 c(long durationInMs) {
            this.durationInMs = durationInMs;
            return this;
        }

        @NonNull
        public AdBreakInfo.a_2 d(@NonNull String id) {
            this.id = id;
            return this;
        }

        @NonNull
        public AdBreakInfo.a_2 e(boolean embedded) {
            this.embedded = embedded;
            return this;
        }

        @NonNull
        @G1.a_2
        public AdBreakInfo.a_2 f(boolean expanded) {
            this.expanded = expanded;
            return this;
        }

        @NonNull
        public AdBreakInfo.a_2 g(boolean watched) {
            this.watched = watched;
            return this;
        }
    }
}
