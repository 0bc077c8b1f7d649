/*
 * Holds mutable launch settings that can be parcelled: a relaunch flag, a language string, an
 * Android-receiver-compatibility flag and an optional CredentialsData. The public no-arg
 * constructor supplies defaults (both flags false, language from a_2.j on the default locale, no
 * credentials). The package-private constructor takes all four values and is the one marked for
 * SafeParcel. The nested builder a_2 wraps a single LaunchOptions, changes it through c6, d6, f6
 * and a direct field write, and returns that same object from a(). writeToParcel writes fields 2
 * to 5, and id 1 is marked reserved.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.O_2;
import androidx.annotation.Q_2;

import java.util.Locale;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;
import safeparcel.SafeParcelable;

/**
 * Container for options to apply when launching an Application.
 */
@SafeParcelable.Class(creator = "LaunchOptionsCreator")
@SafeParcelable.Reserved(1)
public class LaunchOptions extends AbstractSafeParcelable {

    /**
     * Android looks up this static CREATOR field by name when it rebuilds instances from a Parcel.
     */
    @O_2
    public static final Parcelable.Creator<LaunchOptions> CREATOR = new C0_2();

    /**
     * Whether to relaunch the application if it is already running; false by default.
     */
    @SafeParcelable.Field(getter = "getRelaunchIfRunning", id = 2)
    private boolean relaunchIfRunning;

    /**
     * The language code; by default derived from the default locale.
     */
    @SafeParcelable.Field(getter = "getLanguage", id = 3)
    private String language;

    /**
     * SafeParcel field 4. Apart from the constructors, only f6 changes it, and the builder's b
     * calls f6.
     */
    @SafeParcelable.Field(getter = "getAndroidReceiverCompatible", id = 4)
    private boolean androidReceiverCompatible;

    /**
     * Field 5, which can be null. It is not final because the builder's c assigns it directly.
     */
    @SafeParcelable.Field(getter = "getCredentialsData", id = 5)
    @Q_2
    private CredentialsData credentialsData;

    public LaunchOptions() {
        // The default locale is read when the object is built, so a later change to the default
        // locale leaves existing instances untouched.
        this(false,
                com.google.android.gms.cast.internal.a_2.j(Locale.getDefault()),
                false,
                null);
    }

    /**
     * Package-private, so code outside this package gets instances from the no-arg constructor or
     * the builder. Parameter ids 2 to 5 match the ids written in writeToParcel.
     */
    @SafeParcelable.Constructor
    LaunchOptions(
            @SafeParcelable.Param(id = 2) boolean relaunchIfRunning,
            @SafeParcelable.Param(id = 3) String language,
            @SafeParcelable.Param(id = 4) boolean androidReceiverCompatible,
            @SafeParcelable.Param(id = 5) @Q_2 CredentialsData credentialsData) {
        this.relaunchIfRunning = relaunchIfRunning;
        this.language = language;
        this.androidReceiverCompatible = androidReceiverCompatible;
        this.credentialsData = credentialsData;
    }

    /**
     * Returns the credentials data, if any.
     */
    @Q_2
    public CredentialsData getCredentialsData() {
        return credentialsData;
    }

    /**
     * Returns the <code>androidReceiverCompatible</code> flag.
     */
    public boolean getAndroidReceiverCompatible() {
        return androidReceiverCompatible;
    }

    /**
     * Returns the language.
     */
    @O_2
    public String getLanguage() {
        return language;
    }

    /**
     * Returns the <code>relaunchIfRunning</code> flag.
     */
    public boolean getRelaunchIfRunning() {
        return relaunchIfRunning;
    }

    /**
     * Sets the language.
     */
    public void c6(@O_2 String language) {
        // No check is made here: any string replaces the language, whether or not it came from
        // a_2.j.
        this.language = language;
    }

    /**
     * Sets the <code>relaunchIfRunning</code> flag.
     */
    public void d6(boolean relaunchIfRunning) {
        this.relaunchIfRunning = relaunchIfRunning;
    }

    /*
     * Used internally by the builder.
     */
    public final void f6(boolean androidReceiverCompatible) {
        this.androidReceiverCompatible = androidReceiverCompatible;
    }

    @Override
    public boolean equals(@Q_2 Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof LaunchOptions)) {
            return false;
        }

        LaunchOptions other = (LaunchOptions) obj;

        // All four fields take part. language and credentialsData are compared through a_2.m, and
        // hashCode below hashes the same four values through x_2.c.
        return this.relaunchIfRunning == other.relaunchIfRunning &&
                com.google.android.gms.cast.internal.a_2.m(this.language, other.language) &&
                this.androidReceiverCompatible == other.androidReceiverCompatible &&
                com.google.android.gms.cast.internal.a_2.m(this.credentialsData, other.credentialsData);
    }

    @Override
    public int hashCode() {
        return com.google.android.gms.common.internal.x_2.c(
                relaunchIfRunning,
                language,
                androidReceiverCompatible,
                credentialsData);
    }

    @Override
    @O_2
    public String toString() {
        // credentialsData is left out, so two instances that differ only in credentials print the
        // same text.
        return String.format(
                "LaunchOptions(relaunchIfRunning=%b, language=%s, androidReceiverCompatible: %b)",
                relaunchIfRunning,
                language,
                androidReceiverCompatible);
    }

    @Override
    public void writeToParcel(@O_2 Parcel parcel, int flags) {
        // The returned position goes to finishObjectHeader, so all four field writes must come
        // between these two calls.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeBoolean(parcel, 2, this.getRelaunchIfRunning());
        SafeParcelWriter.writeString(parcel, 3, this.getLanguage(), false);
        SafeParcelWriter.writeBoolean(parcel, 4, this.getAndroidReceiverCompatible());
        // flags is passed through, so the nested CredentialsData is written with the same flags as
        // this object.
        SafeParcelWriter.writeParcelable(parcel, 5, this.getCredentialsData(), flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    /**
     * Helps in constructing a {@link LaunchOptions} object.
     */
    public static final class a_2 {

        /**
         * The single instance this builder changes and hands out. a() returns this same object
         * each time, so setter calls made after a() also change options already returned.
         */
        private final LaunchOptions launchOptions;

        public a_2() {
            launchOptions = new LaunchOptions();
        }

        public a_2(@O_2 LaunchOptions launchOptions) {
            // The four values are copied into a new LaunchOptions, so the builder's setters never
            // change the instance passed in. The CredentialsData reference itself is shared, not
            // copied.
            this.launchOptions = new LaunchOptions(
                    launchOptions.getRelaunchIfRunning(),
                    launchOptions.getLanguage(),
                    launchOptions.getAndroidReceiverCompatible(),
                    launchOptions.getCredentialsData());
        }

        /**
         * Sets the language derived from the given locale.
         */
        @O_2
        public a_2 d(@O_2 Locale locale) {
            // The locale goes through a_2.j, the same conversion the no-arg constructor applies to
            // the default locale.
            launchOptions.c6(com.google.android.gms.cast.internal.a_2.j(locale));
            return this;
        }

        /**
         * Sets the <code>androidReceiverCompatible</code> flag.
         */
        @O_2
        public a_2 b(boolean androidReceiverCompatible) {
            launchOptions.f6(androidReceiverCompatible);
            return this;
        }

        /**
         * Sets the <code>relaunchIfRunning</code> flag.
         */
        @O_2
        public a_2 e(boolean relaunchIfRunning) {
            launchOptions.d6(relaunchIfRunning);
            return this;
        }

        /**
         * Sets the credentials to be provided at launch.
         */
        @O_2
        public a_2 c(@O_2 CredentialsData credentialsData) {
            // Writes the private field directly, since LaunchOptions has no credentials setter; a
            // nested class may reach its outer class's private members.
            launchOptions.credentialsData = credentialsData;
            return this;
        }

        /**
         * Returns the {@link LaunchOptions} instance held by this builder.
         */
        @O_2
        public LaunchOptions a() {
            // Returns the live instance, not a copy, so the builder and the caller share one
            // object.
            return launchOptions;
        }
    }
}
