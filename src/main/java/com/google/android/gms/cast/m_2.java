/*
 * Annotation that groups seven media segment format strings as constants. CLASS retention keeps it
 * in class files but not for reflection at runtime.
 */
package com.google.android.gms.cast;

import androidx.annotation.O_2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * String identifiers of media segment formats.
 */
@Retention(RetentionPolicy.CLASS)
public @interface m_2 {
    @O_2
    String j1 = "aac";

    @O_2
    String k1 = "ac3";

    @O_2
    String l1 = "mp3";

    @O_2
    String m1 = "ts";

    @O_2
    String n1 = "ts_aac";

    @O_2
    String o1 = "e-ac3";

    /**
     * Same value as n_2.r1.
     */
    @O_2
    String p1 = "fmp4";
}
