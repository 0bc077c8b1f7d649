package app.player;

import com.google.gson.annotations.SerializedName;

/**
 * The player's saved choices: the playback speed and whether the next story plays on its own.
 */
public class PlayerSettings {

    @SerializedName("speed")
    private float speed = 1f;

    @SerializedName("autoPlayOn")
    private Boolean autoPlayOn = false;

    public float getSpeed() {

        return speed;
    }

    public void setSpeed(float speed) {

        this.speed = speed;
    }

    public Boolean getAutoPlayOn() {

        return autoPlayOn;
    }

    public void setAutoPlayOn(Boolean autoPlayOn) {

        this.autoPlayOn = autoPlayOn;
    }
}
