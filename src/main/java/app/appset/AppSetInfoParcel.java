/*
 * Carries an ID string and an integer scope across a Parcel under field ids 1 and 2.
 * AppSetInfoParcelCreator reads the same ids back. The integer is always written, while a null id
 * writes no field.
 */
package app.appset;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

@SafeParcelable.Class(creator = "AppSetInfoParcelCreator")
public final class AppSetInfoParcel extends AbstractSafeParcelable {

    /**
     * The app set ID retrieved.
     */
    @SafeParcelable.Field(getter = "getId", id = 1)
    private final String id;

    /**
     * The scope of the app set ID.
     */
    @SafeParcelable.Field(getter = "getScope", id = 2)
    private final int scope;

    @SafeParcelable.Constructor
    public AppSetInfoParcel(
            @SafeParcelable.Param(id = 1) String id,
            @SafeParcelable.Param(id = 2) int scope) {
        this.id = id;
        this.scope = scope;
    }

    public final String getId() {
        return id;
    }

    /**
     * Android looks up this CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<AppSetInfoParcel> CREATOR = new AppSetInfoParcelCreator();

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int preamble = SafeParcelWriter.beginObjectHeader(dest);
        // With false, a null id is left out of the parcel, and the creator then yields null for
        // it.
        SafeParcelWriter.writeString(dest, 1, id, false);
        // Written unconditionally, so a round trip keeps every value, including 0.
        SafeParcelWriter.writeInt(dest, 2, scope);
        SafeParcelWriter.finishObjectHeader(dest, preamble);
    }

    public final int getScope() {
        return scope;
    }
}
