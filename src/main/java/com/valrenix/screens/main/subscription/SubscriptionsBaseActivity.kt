/*
 * Shared base for subscription screens: it fetches store prices, turns them into display data, and
 * closes the screen when the flow ends. onCreate builds the purchase result handler and registers
 * for the close_flow broadcast, which onDestroy unregisters. Every onResume requests SKU details,
 * and pricesCallback fills planData from them before calling the subclass's onPricesReady.
 * UserCallback handles a finished purchase: on success it stores the user, broadcasts close_flow
 * and USER_SUBSCRIBED, and sends trial or subscription analytics with the order id. On failure it
 * finishes the screen.
 */
package com.valrenix.screens.main.subscription

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valrenix.api.managers.subscriptions.SubscriptionPlan
import app.account.User
import app.analytics.AnalyticsProviders
import app.async.ResultHandler
import com.android.billingclient.api.SkuDetails
import com.dalrovia.analytics.AnalyticsSink
import com.dalrovia.commons.activity.StatefulActivity
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.subscriptions.SubscriptionsManager
import com.valrenix.screens.YunoActivity
import java.io.IOException

abstract class SubscriptionsBaseActivity : StatefulActivity() {

    companion object {

        fun createUserCallback(ctx: AppCompatActivity): ResultHandler<User> {

            return UserCallback(ctx)
        }

        class UserCallback(private val activity: AppCompatActivity) : ResultHandler<User> {

            val logTag = "Subscriptions :: User callback ::"

            /**
             * A missing or empty status sends nothing and only logs a warning. The status "trial"
             * sends StartTrial plus the start-trial event; any other status sends the subscription
             * event. Both events carry the order id, and any exception is only recorded.
             */
            private fun handleSubscriptionStatus(user: User) {

                try {

                    val subscription = user.subscription
                    val status = subscription?.status ?: ""

                    Console.log("Subscriptions :: User subscription = $subscription")

                    if (AsyncExecutor.isNotEmpty(status)) {

                        Console.log("Subscriptions :: Status = $status")

                        val eventName = if ("trial" == status) {

                            AnalyticsProviders.getAdditionalAnalytics()
                                .key("StartTrial")
                                .send()

                            "FBSDKAppEventNameStartTrial"

                        } else {

                            "FBSDKAppEventNameSubscription"
                        }

                        AnalyticsProviders.getAdditionalAnalytics()
                            .key(eventName)
                            .param(OrderIdProvider(user))
                            .send()

                    } else {

                        Console.warning("Status is not available")
                    }

                } catch (e: Exception) {

                    AsyncExecutor.recordException(e)
                }
            }

            /**
             * Skips finish when the screen is already closing.
             */
            private fun finishIfNotFinishing(activity: AppCompatActivity) {

                if (activity.isFinishing) {

                    return
                }

                activity.finish()
            }

            /**
             * Records the purchase error, then closes the screen on the UI thread.
             */
            override fun onError(error: Throwable) {

                Console.log("$logTag On failure :: Error='$error'")

                AsyncExecutor.recordException(error)

                AsyncExecutor.onUiThread(
                    activity,
                    sync = { finishIfNotFinishing(activity) }
                )
            }

            /**
             * Stores the new user first, then broadcasts close_flow, which finishes every
             * subscription screen, and then USER_SUBSCRIBED. The status analytics are posted to
             * the UI thread last.
             */
            override fun onSuccess(data: User) {

                Console.log("$logTag On complete :: START")

                YunoActivity.updateUser(user = data)

                Console.log(
                    "$logTag On complete :: Sending broadcasts"
                )

                val closeFlowIntent = Intent("SubscriptionActivities.close_flow")
                LocalBroadcastManager.getInstance(activity).sendBroadcast(closeFlowIntent)

                val userSubscribedIntent = Intent("Subscriptions.USER_SUBSCRIBED")
                LocalBroadcastManager.getInstance(activity).sendBroadcast(userSubscribedIntent)

                AsyncExecutor.onUiThread(
                    activity,
                    sync = { handleSubscriptionStatus(user = data) }
                )

                Console.log("$logTag On complete :: END")
            }

            /**
             * Supplies the ("OrderID", transactionId) pair. A missing id becomes an empty value
             * and records an exception, but the pair is still sent.
             */
            class OrderIdProvider(private val user: User) : AnalyticsSink<Pair<String, String>> {

                override fun provide(): Pair<String, String> {

                    val id = user.subscription?.transactionId ?: ""

                    if (AsyncExecutor.isEmpty(id)) {

                        AsyncExecutor
                            .recordException(IllegalArgumentException("TransactionId is empty"))
                    }

                    return Pair("OrderID", id)
                }
            }
        }
    }

    protected lateinit var subscriptionUserCallback: ResultHandler<User>

    private val closeFlowReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            intent?.let {

                if ("SubscriptionActivities.close_flow" == it.action) {

                    closeFlow()
                }
            }
        }
    }

    /**
     * Display prices keyed by plan. The map is empty until the first successful fetch and is
     * overwritten by each later fetch.
     */
    protected val planData = mutableMapOf<SubscriptionPlan, SubscriptionViewData>()

    private val pricesCallback = object : ResultHandler<Map<SubscriptionPlan, SkuDetails>> {

        override fun onError(error: Throwable) {

            AsyncExecutor.recordException(error)
            AsyncExecutor.showError(this@SubscriptionsBaseActivity, error)
        }

        override fun onSuccess(data: Map<SubscriptionPlan, SkuDetails>) {

            // An empty map is treated as an error: planData is left unchanged, the error is shown,
            // and onPricesReady is not called.
            if (data.isEmpty()) {

                onError(
                    error = IllegalArgumentException(
                        "No subscriptions data received"
                    )
                )

            } else {

                Console.log(
                    "Subscriptions :: Prices ::" +
                            " START"
                )

                data.keys.forEach { type ->

                    Console.log(
                        "Subscriptions :: Prices :: Received ::" +
                                " $type = ${data[type]}"
                    )
                }

                val type = this@SubscriptionsBaseActivity

                // Every plan entry gets data, even one missing from the result. A missing SKU
                // yields an empty currency and zero amounts.
                SubscriptionPlan.entries.forEach { subscriptionPlan ->

                    val months = if (SubscriptionPlan.YEARLY == subscriptionPlan) {

                        12

                    } else {

                        1
                    }

                    val sku = data[subscriptionPlan]
                    val currency = sku?.priceCurrencyCode ?: ""
                    val nonDeviatedPrice = sku?.priceAmountMicros ?: 0L
                    val plural = nonDeviatedPrice * 1.0F
                    // Prices come in micro-units of the currency
                    val priceWhole = plural / months * 1.0f / 1000000.0f
                    val priceDec = plural / 1000000.0f
                    // Math.rint rounds to the nearest whole number, with halves going to the even
                    // neighbour. For example, a yearly 59,990,000 micros gives 59.99, which rounds
                    // to 60, and a per-month 59.99/12 ≈ 5.00, which rounds to 5. A monthly
                    // 4,990,000 gives 5 for both values.
                    val ceilYearly = Math.rint(priceDec.toDouble()).toFloat().toLong()
                    val ceilMonthly = Math.rint(priceWhole.toDouble()).toFloat().toLong()

                    type.planData[subscriptionPlan] = SubscriptionViewData(
                        currency = currency,
                        yearlyPriceWhole = ceilYearly,
                        monthlyPriceWhole = ceilMonthly,
                    )
                }

                onPricesReady()
            }
        }
    }

    /**
     * Called only after planData has been filled for every plan.
     */
    protected abstract fun onPricesReady()

    /**
     * Finishes unless already finishing, which stops a repeated close_flow from finishing twice.
     */
    protected open fun closeFlow() {

        if (isFinishing) {

            return
        }

        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        subscriptionUserCallback = createUserCallback(
            ctx = this
        )

        // Registered here and removed in onDestroy, so close_flow reaches only screens that are
        // still alive.
        val filter = IntentFilter("SubscriptionActivities.close_flow")
        LocalBroadcastManager.getInstance(this).registerReceiver(closeFlowReceiver, filter)
    }

    override fun onDestroy() {

        super.onDestroy()

        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeFlowReceiver)
    }

    override fun onResume() {

        super.onResume()

        // Prices are requested again on every resume. Failures other than IOException are
        // recorded, and every failure is shown to the user.
        try {

            (SubscriptionsManager.supply() as SubscriptionsManager)
                .fetchSkuDetails(callback = pricesCallback)

        } catch (e: Exception) {

            if (e !is IOException) {

                AsyncExecutor.recordException(e)
            }

            AsyncExecutor.showError(this, e)
        }
    }
}
