package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds an EqualizerSettings from a Parcel, reading each shelf by its field id until the end
 * position from i0 is reached.
 */
public final class EqualizerSettingsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int validate = SafeParcelReader.i0(parcel);
        // These stay null unless the parcel carries id 2 or 3, so a parcel with only a high shelf
        // gives EqualizerSettings(null, high).
        EqualizerBandSettings low = null;
        EqualizerBandSettings high = null;

        while (parcel.dataPosition() < validate) {
            int parcelableHeader = SafeParcelReader.X(parcel);
            switch (SafeParcelReader.O(parcelableHeader)) {
                case 2:
                    // The nested band is decoded through EqualizerBandSettings.CREATOR, which
                    // matches the nested write in EqualizerSettings.writeToParcel.
                    low = SafeParcelReader.C(parcel, parcelableHeader, EqualizerBandSettings.CREATOR);
                    break;
                case 3:
                    high = SafeParcelReader.C(parcel, parcelableHeader, EqualizerBandSettings.CREATOR);
                    break;
                default:
                    SafeParcelReader.h0(parcel, parcelableHeader);
            }
        }
        SafeParcelReader.N(parcel, validate);
        return new EqualizerSettings(low, high);
    }

    @Override
    public final Object[] newArray(int size) {
        return new EqualizerSettings[size];
    }
}
