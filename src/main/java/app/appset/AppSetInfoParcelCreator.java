/*
 * Rebuilds AppSetInfoParcel by reading field headers up to the object's end offset. It takes id 1
 * as the string and id 2 as the scope.
 */
package app.appset;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AppSetInfoParcelCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int length = SafeParcelReader.validateObjectHeader(in);
        String id = null;
        // A parcel without field 2 yields scope 0, which equals neither SCOPE_APP (1) nor
        // SCOPE_DEVELOPER (2).
        int scope = 0;
        while (in.dataPosition() < length) {
            int preamble = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(preamble)) {
                case 1:
                    id = SafeParcelReader.createString(in, preamble);
                    break;
                case 2:
                    scope = SafeParcelReader.readInt(in, preamble);
                    break;
                default:
                    // Unknown ids are skipped by their recorded size rather than failing the read.
                    SafeParcelReader.skipUnknownField(in, preamble);
                    break;
            }
        }
        // Throws unless reading ended exactly at the end offset.
        SafeParcelReader.ensureAtEnd(in, length);
        return new AppSetInfoParcel(id, scope);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AppSetInfoParcel[size];
    }
}
