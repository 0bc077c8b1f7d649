package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds an EqualizerBandSettings from a Parcel by reading tagged fields until the end position
 * from i0 is reached, then calls the three-float constructor.
 */
public final class EqualizerBandSettingsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int validate = SafeParcelReader.i0(parcel);
        // These defaults are kept when an id is absent from the parcel, so a missing field gives
        // 0.0f and not an error.
        float frequency = 0.0f;
        float qFactor = 0.0f;
        float gainDb = 0.0f;

        while (parcel.dataPosition() < validate) {
            int parcelableHeader = SafeParcelReader.X(parcel);
            // Cases 2, 3 and 4 match the ids written by EqualizerBandSettings.writeToParcel; any
            // other id goes to h0 and its value is not kept.
            switch (SafeParcelReader.O(parcelableHeader)) {
                case 2:
                    frequency = SafeParcelReader.V(parcel, parcelableHeader);
                    break;
                case 3:
                    qFactor = SafeParcelReader.V(parcel, parcelableHeader);
                    break;
                case 4:
                    gainDb = SafeParcelReader.V(parcel, parcelableHeader);
                    break;
                default:
                    SafeParcelReader.h0(parcel, parcelableHeader);
            }
        }
        SafeParcelReader.N(parcel, validate);
        return new EqualizerBandSettings(frequency, qFactor, gainDb);
    }

    @Override
    public final Object[] newArray(int size) {
        return new EqualizerBandSettings[size];
    }
}
