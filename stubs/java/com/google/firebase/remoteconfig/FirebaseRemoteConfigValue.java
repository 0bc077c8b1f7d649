// Stand-in for Firebase Remote Config's FirebaseRemoteConfigValue (firebase-config is not served): only the members the app calls.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {

    /** The value as a string. */
    String asString();

    /** The value as a boolean; throws IllegalArgumentException when it cannot be read as one. */
    boolean asBoolean() throws IllegalArgumentException;
}
