// Stand-in for the Singular SDK's SingularConfig (not served): only the members the app calls.
package com.singular.sdk;

public class SingularConfig {

    public final String apiKey;
    public final String secret;
    public String facebookAppId;

    public SingularConfig(String apiKey, String secret) {
        if (apiKey == null || apiKey.isEmpty()) {
            throw new IllegalArgumentException("apiKey can not be null or empty");
        }
        if (secret == null || secret.isEmpty()) {
            throw new IllegalArgumentException("secret can not be null or empty");
        }
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public SingularConfig withFacebookAppId(String facebookAppId) {
        this.facebookAppId = facebookAppId;
        return this;
    }
}
