/*
 * Holds an immutable pair of strings, the credentials and their type. Instances come from the
 * constructor, from a JSON object through a5, or from the nested builder a_2, which sets the type
 * to d ("android") unless told otherwise. writeToParcel writes credentials as field 1 and the type
 * as field 2, the same ids the constructor parameters carry. equals and hashCode both work over
 * the same two fields through x_2 helpers.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.O_2;
import androidx.annotation.Q_2;
import androidx.annotation.n0_2;

import org.json.JSONObject;

import annotation.KeepForSdk;
import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;
import safeparcel.SafeParcelable;

@SafeParcelable.Class(creator = "CredentialsDataCreator")
public class CredentialsData extends AbstractSafeParcelable {

    /** The "cloud" credentials type. */
    @O_2
    public static final String c = "cloud";

    /** The "android" credentials type, used by default. */
    @O_2
    public static final String d = "android";

    /** The "ios" credentials type. */
    @O_2
    public static final String e = "ios";

    /** The "web" credentials type. */
    @O_2
    public static final String f = "web";

    /**
     * Android finds this static CREATOR field by name when it recreates instances from a Parcel.
     */
    @KeepForSdk
    @O_2
    public static final Parcelable.Creator<CredentialsData> CREATOR = new X_2();

    @SafeParcelable.Field(getter = "getCredentials", id = 1)
    @Q_2
    private final String credentials;

    @SafeParcelable.Field(getter = "getCredentialsType", id = 2)
    @Q_2
    private final String credentialsType;

    @SafeParcelable.Constructor
    @n0_2
    public CredentialsData(
            @SafeParcelable.Param(id = 1) @Q_2 String credentials,
            @SafeParcelable.Param(id = 2) @Q_2 String credentialsType) {
        this.credentials = credentials;
        this.credentialsType = credentialsType;
    }

    /**
     * Reads the "credentials" and "credentialsType" values of the given JSON object;
     * returns null for a null object.
     */
    @KeepForSdk
    @Q_2
    public static CredentialsData a5(@Q_2 JSONObject json) {
        // A null object gives null, not an instance holding two null strings.
        if (json == null) {
            return null;
        }
        // Each key is read on its own through a_2.c; the type read here is not checked against the
        // four type constants above.
        String credentials = com.google.android.gms.cast.internal.a_2.c(json, "credentials");
        String credentialsType = com.google.android.gms.cast.internal.a_2.c(json, "credentialsType");
        return new CredentialsData(credentials, credentialsType);
    }

    /**
     * Returns the credentials data.
     */
    @Q_2
    public String getCredentials() {
        return credentials;
    }

    /**
     * Returns the credentials type.
     */
    @Q_2
    public String getCredentialsType() {
        return credentialsType;
    }

    @Override
    public boolean equals(@Q_2 Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CredentialsData)) {
            return false;
        }
        CredentialsData that = (CredentialsData) other;
        // Both fields take part, so the same credentials with a different type compare unequal;
        // hashCode hashes the same two fields to keep equals and hashCode consistent.
        return com.google.android.gms.common.internal.x_2.b(this.credentials, that.credentials)
                && com.google.android.gms.common.internal.x_2.b(this.credentialsType, that.credentialsType);
    }

    @Override
    public int hashCode() {
        return com.google.android.gms.common.internal.x_2.c(this.credentials, this.credentialsType);
    }

    @Override
    public void writeToParcel(@O_2 Parcel dest, int flags) {
        // The position returned here is handed to finishObjectHeader, so every field write has to
        // sit between these two calls.
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeString(dest, 1, this.getCredentials(), false);
        SafeParcelWriter.writeString(dest, 2, this.getCredentialsType(), false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }


    /**
     * Helps in constructing a {@link CredentialsData} object.
     */
    public static class a_2 {

        private String credentials;
        /**
         * A new builder starts with type d ("android") and null credentials until c or b is
         * called.
         */
        private String credentialsType = d;

        /**
         * Sets the credentials type.
         */
        @O_2
        public a_2 c(@O_2 String credentialsType) {
            this.credentialsType = credentialsType;
            return this;
        }

        /**
         * Sets the credentials.
         */
        @O_2
        public a_2 b(@O_2 String credentials) {
            this.credentials = credentials;
            return this;
        }

        /**
         * Build and returns a {@link CredentialsData}.
         */
        @O_2
        public CredentialsData a() {
            // Each call makes a fresh instance from the current builder values, so setter calls
            // after a() do not change objects already built.
            return new CredentialsData(credentials, credentialsType);
        }
    }
}
