package app.reasons

/**
 * Why a user uses the app, as the keys of the chosen answers. Sent and stored as a plain JSON
 * array of strings.
 */
class Reasons(reasons: Collection<String> = emptyList()) : ArrayList<String>(reasons)
