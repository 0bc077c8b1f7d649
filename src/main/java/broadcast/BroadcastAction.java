package broadcast;

/**
 * The intents the player service answers: from its notification, the app's screens and the
 * application itself.
 */
public enum BroadcastAction {

    BROADCAST_ACTION_STOP,
    BROADCAST_ACTION_FORWARD,
    BROADCAST_ACTION_BACKWARD,
    BROADCAST_ACTION_TOGGLE_PLAY,
    BROADCAST_ACTION_CLEAR,
    BROADCAST_ACTION_PLAY,
    BROADCAST_ACTION_MUTE_NONE,
    BROADCAST_ACTION_MUTE_FULL,
    BROADCAST_ACTION_MUTE_HALF;

    private final String action = "com.valrenix.player." + name();

    public String getAction() {

        return action;
    }
}
