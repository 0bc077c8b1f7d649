/*
 * Factory whose create method builds a new client for the given context on each call.
 */
package app.appset;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.internal.appset.zzr;

public final class AppSetIds{

    private AppSetIds(){}

    @NonNull
    public static AppSetIdClient create(@NonNull Context context){
        return new zzr(context);
    }
}
