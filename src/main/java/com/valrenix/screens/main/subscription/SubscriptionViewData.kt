/*
 * Rounded per-plan display prices with the currency code, built from store prices.
 */
package com.valrenix.screens.main.subscription

data class SubscriptionViewData(
    val currency: String,
    val yearlyPriceWhole: Long,
    val monthlyPriceWhole: Long,
)
