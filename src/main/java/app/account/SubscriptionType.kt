package app.account

/**
 * The JSON `type` of a subscription; the entry names are the JSON values.
 */
enum class SubscriptionType(val type: String) {
    monthly("monthly"),
    yearly("yearly")
}
