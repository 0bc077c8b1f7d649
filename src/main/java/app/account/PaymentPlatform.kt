package app.account

/**
 * The platform a subscription was paid through; the JSON name, upper-cased, is the entry name.
 */
enum class PaymentPlatform(val platform: String) {
    GOOGLE("google"),
    STRIPE("stripe")
}
