/*
 * Maps lowercase progress strings to enum values; fromProgress returns null for unknown or
 * differently cased strings.
 */
package app.league2

enum class LeagueProgress(val progress: String) {

    SAME("same"),

    INITIAL("initial"),

    DEMOTED("demoted"),

    PROMOTED("promoted");

    companion object {

        fun fromProgress(name: String): LeagueProgress? {

            return LeagueProgress.values().find { it.progress == name }
        }
    }
}
