package models;

/**
 * The platform the app reports to the backend when it registers a user or a device.
 */
public enum Platform {

    ANDROID("android");

    private final String platform;

    Platform(String platform) {

        this.platform = platform;
    }

    public String getPlatform() {

        return platform;
    }
}
