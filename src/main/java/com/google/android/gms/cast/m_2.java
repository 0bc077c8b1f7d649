package com.google.android.gms.cast;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * String identifiers of media segment formats.
 */
@Retention(RetentionPolicy.CLASS)
public @interface m_2 {
    /**
     * These are plain strings. CLASS retention keeps the annotation out of runtime reflection, so
     * nothing checks values at run time.
     */
    @NonNull
    String j1 = "aac";

    @NonNull
    String k1 = "ac3";

    @NonNull
    String l1 = "mp3";

    @NonNull
    String m1 = "ts";

    @NonNull
    String n1 = "ts_aac";

    @NonNull
    String o1 = "e-ac3";

    /**
     * Same string as n_2.r1.
     */
    @NonNull
    String p1 = "fmp4";
}
