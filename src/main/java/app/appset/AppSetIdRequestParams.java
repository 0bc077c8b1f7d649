/*
 * Carries two optional strings, a version and a client package name, across a Parcel in the
 * SafeParcelable field-id format. writeToParcel stores them under ids 1 and 2, and
 * AppSetIdRequestParamsCreator reads those same ids back into the constructor, so the annotations,
 * the writer and the creator must keep the same ids.
 */
package app.appset;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

@SafeParcelable.Class(creator = "AppSetIdRequestParamsCreator")
public final class AppSetIdRequestParams extends AbstractSafeParcelable {

    @Nullable
    @SafeParcelable.Field(getter = "getVersion", id = 1)
    private final String version;

    @SafeParcelable.Field(getter = "getClientAppPackageName", id = 2)
    @Nullable
    private final String clientAppPackageName;

    @SafeParcelable.Constructor
    public AppSetIdRequestParams(
            @SafeParcelable.Param(id = 1) @Nullable String version,
            @SafeParcelable.Param(id = 2) @Nullable String clientAppPackageName) {
        this.version = version;
        this.clientAppPackageName = clientAppPackageName;
    }

    /**
     * Android looks up this CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<AppSetIdRequestParams> CREATOR =
            new AppSetIdRequestParamsCreator();

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The returned position is where finishObjectHeader later fills in the object's size.
        int preamble = SafeParcelWriter.beginObjectHeader(dest);
        // Passing false means a null value writes no field at all, so the reader keeps its null
        // default.
        SafeParcelWriter.writeString(dest, 1, version, false);
        SafeParcelWriter.writeString(dest, 2, clientAppPackageName, false);
        SafeParcelWriter.finishObjectHeader(dest, preamble);
    }
}
