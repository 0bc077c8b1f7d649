/*
 * Rebuilds a d_2 from a SafeParcel-encoded Parcel. It loops over field headers up to the end
 * offset from validateObjectHeader and switches on field IDs 2 through 12. These carry strings, a
 * WebImage list, a string list, a Uri, two nullable Booleans and an int. Unknown IDs are skipped,
 * and the end of the object boundary is checked before the d_2 constructor is called.
 */
package com.google.android.gms.cast;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class j1_2 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String stringField2 = null;
        String stringField3 = null;
        ArrayList images = null;
        ArrayList<String> stringList5 = null;
        String stringField6 = null;
        Uri uri = null;
        String stringField8 = null;
        String stringField9 = null;
        // These are boxed, so an absent field reaches d_2 as null rather than false. The int
        // field, by contrast, defaults to 0.
        Boolean booleanField10 = null;
        Boolean booleanField11 = null;
        int intField12 = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // The order of the cases does not matter, because dispatch is by ID and fields may
            // appear in the Parcel in any order. If an ID repeats, the later value wins.
            switch (SafeParcelReader.getFieldId(header)) {
                case 12: {
                    intField12 = SafeParcelReader.readInt(parcel, header);
                    break;
                }
                case 11: {
                    booleanField11 = SafeParcelReader.readBooleanObject(parcel, header);
                    break;
                }
                case 10: {
                    booleanField10 = SafeParcelReader.readBooleanObject(parcel, header);
                    break;
                }
                case 9: {
                    stringField9 = SafeParcelReader.createString(parcel, header);
                    break;
                }
                case 8: {
                    stringField8 = SafeParcelReader.createString(parcel, header);
                    break;
                }
                case 7: {
                    // The Uri is read as a nested Parcelable through Uri.CREATOR and stays null if
                    // field 7 is absent.
                    uri = SafeParcelReader.createParcelable(parcel, header, Uri.CREATOR);
                    break;
                }
                case 6: {
                    stringField6 = SafeParcelReader.createString(parcel, header);
                    break;
                }
                case 5: {
                    stringList5 = SafeParcelReader.createStringList(parcel, header);
                    break;
                }
                case 4: {
                    // Each list element is built with WebImage.CREATOR. The resulting list is held
                    // raw-typed.
                    images = SafeParcelReader.createTypedList(parcel, header, WebImage.CREATOR);
                    break;
                }
                case 3: {
                    stringField3 = SafeParcelReader.createString(parcel, header);
                    break;
                }
                case 2: {
                    stringField2 = SafeParcelReader.createString(parcel, header);
                    break;
                }
                default: {
                    // Skipping unknown IDs lets this parse a Parcel that carries fields it does
                    // not know.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
                }
            }
        }
        // Throws if reading did not stop exactly at end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Arguments follow field IDs 2 through 12 in order.
        return new d_2(stringField2, stringField3, images, stringList5, stringField6, uri, stringField8, stringField9,
                booleanField10, booleanField11, intField12);
    }

    @Override
    public final Object[] newArray(int size) {
        // Returns an array of the requested size whose elements all start as null.
        return new d_2[size];
    }
}
