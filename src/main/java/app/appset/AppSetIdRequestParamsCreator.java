/*
 * Rebuilds AppSetIdRequestParams from a Parcel by reading field headers up to the object's end
 * offset. It keeps ids 1 and 2 and steps over any other id.
 */
package app.appset;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AppSetIdRequestParamsCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        // Returns the offset where this object's fields end; the loop stops there.
        int length = SafeParcelReader.validateObjectHeader(in);
        // A field absent from the parcel leaves its value null.
        String version = null;
        String clientAppPackageName = null;
        while (in.dataPosition() < length) {
            int preamble = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(preamble)) {
                case 1:
                    version = SafeParcelReader.createString(in, preamble);
                    break;
                case 2:
                    clientAppPackageName = SafeParcelReader.createString(in, preamble);
                    break;
                default:
                    // An unknown id is skipped by its recorded size, so extra fields do not break
                    // reading.
                    SafeParcelReader.skipUnknownField(in, preamble);
                    break;
            }
        }
        // Throws unless reading stopped exactly at the end offset.
        SafeParcelReader.ensureAtEnd(in, length);
        return new AppSetIdRequestParams(version, clientAppPackageName);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AppSetIdRequestParams[size];
    }
}
