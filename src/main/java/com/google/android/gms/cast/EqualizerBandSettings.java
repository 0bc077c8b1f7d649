/*
 * Holds one equalizer band as three immutable floats and carries it through a Parcel.
 * writeToParcel writes the fields under ids 2, 3 and 4, which must match the annotation ids and
 * the case labels in EqualizerBandSettingsCreator. EqualizerSettings embeds two of these as its
 * shelves.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

/** Represents an Equalizer filter band. */
@I1.c_2.a_2(creator = "EqualizerBandSettingsCreator")
@I1.c_2.g_2(1)
@com.google.android.gms.common.internal.E_2
public final class EqualizerBandSettings extends I1.a_2 {
    /**
     * The creator the platform uses to rebuild instances that writeToParcel wrote.
     */
    public static final Parcelable.Creator<EqualizerBandSettings> CREATOR =
            new EqualizerBandSettingsCreator();
    @I1.c_2.c_3(getter = "getFrequency", id = 2)
    private final float frequency;
    @I1.c_2.c_3(getter = "getQFactor", id = 3)
    private final float qFactor;
    @I1.c_2.c_3(getter = "getGainDb", id = 4)
    private final float gainDb;

    /**
     * Constructor for the object class. It initializes all the member variables.
     *
     * @param frequency The frequency.
     * @param qFactor The Q factor.
     * @param gainDb The gain, in dB.
     */
    @I1.c_2.b_2
    public EqualizerBandSettings(
            @I1.c_2.e_2(id = 2) float frequency,
            @I1.c_2.e_2(id = 3) float qFactor,
            @I1.c_2.e_2(id = 4) float gainDb) {
        this.frequency = frequency;
        this.qFactor = qFactor;
        this.gainDb = gainDb;
    }

    @Override
    public final boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EqualizerBandSettings)) {
            return false;
        }

        EqualizerBandSettings otherEqualizerBandSettings = (EqualizerBandSettings) o;
        // Floats are compared with ==, so 0.0f and -0.0f count as equal, and a NaN field makes two
        // distinct instances unequal because NaN == NaN is false.
        return frequency == otherEqualizerBandSettings.frequency
                && qFactor == otherEqualizerBandSettings.qFactor
                && gainDb == otherEqualizerBandSettings.gainDb;
    }

    @Override
    public final int hashCode() {
        return com.google.android.gms.common.internal.x_2.c(frequency, qFactor, gainDb);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = I1.b_2.a(parcel);
        // The id written with each value must equal its case label in
        // EqualizerBandSettingsCreator, or the reader drops the value and the field comes back as
        // 0.0f.
        I1.b_2.w(parcel, 2, frequency);
        I1.b_2.w(parcel, 3, qFactor);
        I1.b_2.w(parcel, 4, gainDb);
        I1.b_2.b(parcel, start);
    }
}
