package com.valrenix.api.models.content

enum class StoryProgressState(val state: String) {
    /* Progress States */
    NONE("none"),
    DONE("done"),
    STARTED("started"),
    UNKNOWN("unknown"),
    LISTENING("listening");

    companion object {
        /*
         * Returns the state with the given name, or UNKNOWN if none matches.
         */
        fun fromState(state: String): StoryProgressState {
            // The match is exact and case-sensitive, so "DONE" or an empty string gives UNKNOWN.
            return entries.firstOrNull {
                it.state == state
            } ?: UNKNOWN
        }
    }
}
