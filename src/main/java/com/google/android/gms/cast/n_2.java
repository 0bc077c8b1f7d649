/*
 * Annotation that holds two segment container format strings. CLASS retention keeps it in class
 * files but out of runtime reflection.
 */
package com.google.android.gms.cast;

import androidx.annotation.O_2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * String identifiers of segment container formats.
 */
@Retention(RetentionPolicy.CLASS)
public @interface n_2 {
    @O_2
    String q1 = "mpeg2_ts";

    @O_2
    String r1 = "fmp4";
}
