/*
 * Pairs an optional low-shelf band with an optional high-shelf band and carries them through a
 * Parcel. writeToParcel writes the low shelf under id 2 and the high shelf under id 3.
 * EqualizerSettingsCreator reads them back by those ids using EqualizerBandSettings.CREATOR, so
 * each nested band keeps its own parcel layout.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

/** Equalizer settings made of a low shelf and a high shelf band. */
@I1.c_2.a_2(creator = "EqualizerSettingsCreator")
@I1.c_2.g_2(1)
@com.google.android.gms.common.internal.E_2
public final class EqualizerSettings extends I1.a_2 {
    public static final Parcelable.Creator<EqualizerSettings> CREATOR =
            new EqualizerSettingsCreator();
    /**
     * This can be null when the constructor is given null, and also when an incoming parcel has no
     * id 2.
     */
    @I1.c_2.c_3(getter = "getLowShelf", id = 2)
    @Nullable
    private final EqualizerBandSettings lowShelf;
    @I1.c_2.c_3(getter = "getHighShelf", id = 3)
    @Nullable
    private final EqualizerBandSettings highShelf;

    /**
     * Constructor for the object class. It initializes all the member variables.
     *
     * @param lowShelf Low Shelf effect settings class.
     * @param highShelf High Shelf effect settings class.
     */
    @I1.c_2.b_2
    public EqualizerSettings(@Nullable @I1.c_2.e_2(id = 2) EqualizerBandSettings lowShelf,
                             @Nullable @I1.c_2.e_2(id = 3) EqualizerBandSettings highShelf) {
        this.lowShelf = lowShelf;
        this.highShelf = highShelf;
    }

    @Override
    public final boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EqualizerSettings)) {
            return false;
        }

        EqualizerSettings otherEqualizerSettings = (EqualizerSettings) o;
        // Equality covers only the two shelves, and hashCode combines the same two values.
        return com.google.android.gms.cast.internal.a_2.m(lowShelf, otherEqualizerSettings.lowShelf)
                && com.google.android.gms.cast.internal.a_2.m(highShelf, otherEqualizerSettings.highShelf);
    }

    @Override
    public final int hashCode() {
        return com.google.android.gms.common.internal.x_2.c(lowShelf, highShelf);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = I1.b_2.a(parcel);
        // The caller's flags are passed on with each nested band.
        I1.b_2.S(parcel, 2, lowShelf, flags, false);
        I1.b_2.S(parcel, 3, highShelf, flags, false);
        I1.b_2.b(parcel, start);
    }
}
