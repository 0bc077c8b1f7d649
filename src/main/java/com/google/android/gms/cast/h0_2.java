/*
 * Rebuilds a b_2 from a SafeParcel-encoded Parcel. It reads field headers in a loop until the end
 * offset given by the object header, stores each known field in a local by its ID, and passes all
 * seven locals to the b_2 constructor in a fixed order.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class h0_2 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // validateObjectHeader returns the absolute end position of this object, so the loop stops
        // there even if more data follows in the Parcel.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // A field missing from the Parcel keeps its default here: 0 for the longs, false for the
        // booleans, and null for the string and the array.
        long longField2 = 0L;
        long longField4 = 0L;
        boolean booleanField5 = false;
        String stringField3 = null;
        String[] stringArrayField6 = null;
        boolean booleanField7 = false;
        boolean booleanField8 = false;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // Dispatch is by field ID, not by position, so fields may arrive in any order. If an
            // ID repeats, the later value overwrites the earlier one.
            switch (SafeParcelReader.getFieldId(header)) {
                case 2: {
                    longField2 = SafeParcelReader.readLong(parcel, header);
                    break;
                }
                case 3: {
                    stringField3 = SafeParcelReader.createString(parcel, header);
                    break;
                }
                case 4: {
                    longField4 = SafeParcelReader.readLong(parcel, header);
                    break;
                }
                case 5: {
                    booleanField5 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                }
                case 6: {
                    stringArrayField6 = SafeParcelReader.createStringArray(parcel, header);
                    break;
                }
                case 7: {
                    booleanField7 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                }
                case 8: {
                    booleanField8 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                }
                default: {
                    // An unknown ID is skipped by its encoded size, so a Parcel carrying extra
                    // fields still parses.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
                }
            }
        }
        // Throws if the read position does not land exactly on end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Arguments follow field IDs 2, 3, 4, 5, 6, 7 and 8 in that order.
        return new b_2(longField2, stringField3, longField4, booleanField5, stringArrayField6, booleanField7, booleanField8);
    }

    @Override
    public final Object[] newArray(int size) {
        return new b_2[size];
    }
}
