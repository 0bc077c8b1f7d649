/*
 * Runs subscription purchases, restores and free refills on top of the Subscriptions billing
 * singleton and the remote SubscriptionsService API. Purchases and restores both end in
 * verifyPurchases. It sends each purchase to verify as a Subscription built from the package, the
 * first SKU and the token, waits on a CountDownLatch for every result, and then reloads the user
 * through UserManager before calling back with the User. Each billing call takes
 * Subscriptions.getInstance() and calls unregister on it once its result arrives. refill is a
 * separate chain: the API call, then a progress refresh, then a user refresh, then setHearts, and
 * only the last step decides what the caller is told.
 */
package com.valrenix.api.managers.subscriptions

import app.factories.Loadable
import android.annotation.SuppressLint
import billing.Subscription
import com.valrenix.api.managers.subscriptions.SubscriptionPlan
import app.account.User
import app.async.ResultHandler
import app.reset.Resettable
import app.factories.ResettableInstance
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dalrovia.commons.activity.StatefulActivity
import com.dalrovia.commons.extensions.handleAsync
import com.dalrovia.commons.extensions.isEmpty
import com.dalrovia.commons.extensions.isMainThread
import com.dalrovia.commons.extensions.reportError
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.user.UserBase
import com.valrenix.api.managers.user.UserManager
import com.valrenix.api.models.content.Progress
import com.valrenix.api.services.subscriptions.SubscriptionsService
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

@SuppressLint("StaticFieldLeak")
class SubscriptionsManager private constructor() :
    UserBase<Unit>(),
    Resettable,
    Loadable,
    SubscriptionsService.Actions {

    /**
     * create ignores whatever params it is given and returns a new SubscriptionsManager on each
     * call.
     */
    companion object : ResettableInstance<SubscriptionsManager>() {

        const val USER_SUBSCRIBED_EVENT = "Subscriptions.USER_SUBSCRIBED"

        override fun create(vararg params: Any?): SubscriptionsManager {

            return SubscriptionsManager()
        }
    }

    private val namespace = "subscriptions"

    /**
     * The hashCode is part of the tag, so log lines from separate manager instances can be told
     * apart.
     */
    override fun logTag() = "Subscriptions :: Manager :: ${hashCode()} ::"

    override fun namespaceKey() = namespace

    /**
     * Asks the billing singleton for SKU details keyed by plan and passes the map on unchanged;
     * unregister runs on both outcomes before the caller is notified.
     */
    fun fetchSkuDetails(callback: ResultHandler<Map<SubscriptionPlan, SkuDetails>>) {

        handleAsync({ callback.onError(it) }) {

            val billingManager = Subscriptions.getInstance()

            billingManager.getSkuDetails(object :
                ResultHandler<Map<SubscriptionPlan, SkuDetails>> {

                override fun onError(error: Throwable) {

                    billingManager.unregister()
                    callback.onError(error)
                }

                override fun onSuccess(data: Map<SubscriptionPlan, SkuDetails>) {

                    billingManager.unregister()
                    callback.onSuccess(data)
                }
            })
        }
    }

    /**
     * tag defaults to a prefix built from logTag at call time. Purchases are only logged here with
     * their acknowledged state; nothing is acknowledged, and the full list goes to the caller.
     */
    fun queryPurchases(
        callback: ResultHandler<List<Purchase>>,
        tag: String = "${logTag()} Get purchased :: "
    ) {

        handleAsync({ callback.onError(it) }, {

            val billingManager = Subscriptions.getInstance()

            val resultHandler = object : ResultHandler<List<Purchase>> {

                override fun onError(error: Throwable) {

                    billingManager.unregister()
                    callback.onError(error)
                }

                override fun onSuccess(data: List<Purchase>) {

                    billingManager.unregister()

                    Console.log("$tag List = ${data.size}")

                    data.forEach {

                        val text = "$tag Can verify :: Package = ${it.packageName}, Token = ${it.purchaseToken}"

                        if (it.isAcknowledged) {

                            Console.debug("$text :: ALREADY ACKNOWLEDGED")

                        } else {

                            Console.log(text)
                        }
                    }

                    callback.onSuccess(data)
                }
            }

            Console.log("$tag Get purchased subscriptions")

            billingManager.getPurchases(resultHandler)
        })
    }

    /**
     * Acknowledges each unacknowledged purchase, then verifies the whole list, including purchases
     * that were already acknowledged.
     */
    fun restore(userCallback: ResultHandler<User>) {

        handleAsync({ userCallback.onError(it) }) {

            val prefix = "${logTag()} Restore :: "

            Console.log("$prefix START")

            queryPurchases(object : ResultHandler<List<Purchase>> {

                override fun onError(error: Throwable) {

                    Console.error("$prefix ERROR: ${error.message}")

                    userCallback.onError(error)
                }

                override fun onSuccess(data: List<Purchase>) {

                    Console.log("$prefix To restore = $data")

                    // There is one count per purchase. Purchases that are already acknowledged
                    // count down at once, and the others count down when acknowledgePurchase calls
                    // back. With an empty list the count is zero, so await returns true at once
                    // and verifyPurchases takes its no-purchases path.
                    val latch = CountDownLatch(data.size)

                    val billingManager = Subscriptions.getInstance()

                    data.forEach {

                        if (it.isAcknowledged) {

                            Console.log("$prefix ALREADY ACKNOWLEDGED")

                            latch.countDown()

                        } else {

                            Console.log("$prefix TO ACKNOWLEDGE :: START")

                            // This lambda reads no outcome, so the latch counts down whenever
                            // acknowledgePurchase invokes it, whatever it reports.
                            billingManager.acknowledgePurchase(it) {

                                Console.log("$prefix TO ACKNOWLEDGE :: END")

                                latch.countDown()
                            }
                        }
                    }

                    // Waits at most 60 seconds in total, not per purchase, and blocks the thread
                    // running this onSuccess. On timeout the caller gets an IOException and no
                    // purchase is verified.
                    val acknowledged = latch.await(60L, TimeUnit.SECONDS)
                    if (acknowledged) {

                        verifyPurchases(data, userCallback)

                    } else {

                        val error = IOException("Purchase acknowledgement timed out")

                        Console.error("$prefix ERROR: ${error.message}")

                        userCallback.onError(error)
                    }

                    // unregister runs only after verifyPurchases has been started or the timeout
                    // error has been reported.
                    billingManager.unregister()
                }
            })
        }
    }

    /**
     * Reloads the user first, then starts the billing flow whether or not that reload worked; a
     * failed reload is only logged.
     */
    fun purchase(
        activity: StatefulActivity,
        type: SubscriptionPlan,
        userCallback: ResultHandler<User>
    ) {

        refreshUserThenVerify(object : ResultHandler<User> {

            override fun onError(error: Throwable) {

                Console.error(error)

                startPurchase(activity, type, userCallback)
            }

            override fun onSuccess(data: User) {

                startPurchase(activity, type, userCallback)
            }
        })
    }

    /**
     * Launches the billing subscribe flow from the activity. VerifyPurchasesCallback receives the
     * resulting purchases and passes them to verifyPurchases, so userCallback finally gets the
     * reloaded User or an error.
     */
    private fun startPurchase(
        activity: StatefulActivity,
        subscription: SubscriptionPlan,
        userCallback: ResultHandler<User>
    ) {

        val prefix = "${logTag()} ${subscription.type} ::"

        Console.log("$prefix START")

        handleAsync({ userCallback.onError(it) }) {

            val billingManager = Subscriptions.getInstance()

            val purchasesCallback = VerifyPurchasesCallback(prefix, billingManager, this, userCallback)

            Console.log("$prefix SUBSCRIBING :: START")

            billingManager.subscribe(

                activity,

                subscription,

                purchasesCallback
            )
        }
    }

    fun verifyPurchases(
        purchases: List<Purchase>,
        userCallback: ResultHandler<User>
    ) {

        val prefix = "${logTag()} Purchases :: Verification :: Count = ${purchases.size} ::"

        Console.log("$prefix START")

        // With nothing to verify it skips the server and only reloads the user, so an empty
        // restore still succeeds if the user loads.
        if (purchases.isEmpty()) {

            Console.log("$prefix No purchases to verify")

            refreshUserThenVerify(userCallback)

        } else {

            val success = AtomicBoolean(true)

            // finished counts failures: purchases rejected as invalid below, plus failed verify
            // calls reported through VerifyItemCallback.
            val finished = AtomicInteger()

            // There is one count per purchase, and every path releases it, whether the purchase is
            // rejected, verified or failed.
            val latch = CountDownLatch(purchases.size)

            handleAsync({ userCallback.onError(it) }) {

                // The loop is dispatched in its own handleAsync block, apart from the outer block
                // that waits on the latch.
                handleAsync({ userCallback.onError(it) }) {

                    for (purchase in purchases) {

                        val ref = "Purchase :: ${purchase.hashCode()} ::"

                        Console.log("$ref START")

                        val package_ = purchase.packageName

                        val token = purchase.purchaseToken

                        var sku = ""

                        // Only the first SKU is used. A purchase with no SKUs keeps the empty
                        // string and is rejected below.
                        purchase.skus.let { ids ->

                            if (ids.isNotEmpty()) {

                                sku = ids[0]
                            }
                        }

                        // Each rejected purchase counts as a failure and releases the latch, so
                        // the wait never stalls on it.
                        if (sku.isEmpty()) {

                            Console.error("$ref SKU is empty")

                            finished.incrementAndGet()

                            latch.countDown()

                        } else if (package_.isEmpty()) {

                            Console.error("$ref Package is empty")

                            finished.incrementAndGet()

                            latch.countDown()

                        } else if (token.isEmpty()) {

                            Console.error("$ref Purchase token is empty")

                            finished.incrementAndGet()

                            latch.countDown()

                        } else {

                            val subscription = Subscription(package_, sku, token)

                            Console.log("$ref Parameters: $subscription")

                            verify(

                                subscription = subscription,

                                callback = VerifyItemCallback(ref, latch, finished)
                            )
                        }
                    }
                }

                try {

                    // The timeout scales with the list: 3 purchases wait at most 180 seconds. On
                    // timeout or interruption the caller gets the error, and no user reload
                    // happens.
                    val verified = latch.await(purchases.size * 60L, TimeUnit.SECONDS)
                    if (!verified) {

                        val error = IOException("Verification operation timed out")

                        userCallback.onError(error)

                        return@handleAsync
                    }

                } catch (e: Exception) {

                    Console.error("$prefix ERROR: ${e.message}")

                    userCallback.onError(e)

                    return@handleAsync
                }

                // Succeeds when at least one purchase did not fail
                success.set(finished.get() < purchases.size)

                // Example: 3 purchases with 2 failures give 2 < 3, so the user is reloaded. 3
                // failures give 3 < 3, which is false, so the caller gets an IOException.
                if (success.get()) {

                    Console.log("$prefix VERIFICATION SUCCESSFUL")

                    refreshUserThenVerify(userCallback)

                } else {

                    val error = IOException("Restore operation failed")

                    userCallback.onError(error)
                }
            }
        }
    }

    /**
     * Sends one subscription to a freshly created API object and forwards its result unchanged
     * after logging; verifyPurchases calls this once per valid purchase.
     */
    override fun verify(
        subscription: Subscription,
        callback: ResultHandler<Unit>
    ) {

        val prefix = "${logTag()} Verification :: ${subscription.sku} ::"

        Console.log("$prefix START")

        handleAsync({ callback.onError(it) }) {

            val application = ContentManager.obtain().application

            // api is a separate object from this manager, even though both implement
            // SubscriptionsService.Actions.
            val api = SubscriptionsService.createApi(application) as SubscriptionsService.Actions

            Console.log("$prefix VERIFYING")

            api.verify(

                subscription = subscription,

                callback = object : ResultHandler<Unit> {

                    override fun onError(error: Throwable) {

                        Console.log("$prefix ERROR: ${error.message}")

                        callback.onError(error)
                    }

                    override fun onSuccess(result: Unit) {

                        Console.log("$prefix END: SUCCESSFUL")

                        callback.onSuccess(result)
                    }
                }
            )
        }
    }

    /**
     * Reloads the user through UserManager and passes the result to the callback; no verification
     * happens in this method. A null user or a thrown exception is reported through onError.
     */
    private fun refreshUserThenVerify(callback: ResultHandler<User>) {

        handleAsync({ callback.onError(it) }) {

            // Running on the main thread is reported but not stopped; getUser still runs.
            if (isMainThread()) {

                reportError(IllegalStateException("RUNNING ON MAIN THREAD :: refreshUser()"))
            }

            try {

                val loadedUser = UserManager.obtain().getUser("refreshUser", false)

                if (loadedUser != null) {

                    callback.onSuccess(loadedUser)
                }

                if (loadedUser == null) {

                    callback.onError(
                        IllegalStateException(
                            "User is null after refresh on subscription verification"
                        )
                    )
                }

            } catch (e: Exception) {

                callback.onError(e)
            }
        }
    }

    /**
     * Asks the API for a free refill. On success, RefillCallback continues with a progress
     * refresh, a user refresh and a hearts update.
     */
    override fun refill(callback: ResultHandler<Unit>) {

        val prefix = "Can refill :: Refill free ::"

        Console.log("$prefix START")

        try {

            // The work is queued through ContentManager.execute under the refillFree key. Errors
            // thrown while queueing reach the callback here, and later errors are handled by
            // RefillCallback.
            ContentManager.obtain().execute("refillFree") {

                val application = ContentManager.obtain().application

                val api = SubscriptionsService.createApi(application) as SubscriptionsService.Actions

                Console.log("$prefix Call API")

                api.refill(RefillCallback(prefix, callback))
            }

        } catch (e: Throwable) {

            callback.onError(e)
        }
    }

    /**
     * Result handler for one purchase in verifyPurchases. Success and failure both count down the
     * shared latch, and a failure bumps the shared counter before doing so, so the count is
     * current once the latch is released.
     */
    private inner class VerifyItemCallback : ResultHandler<Unit> {

        private val prefix: String
        private val latch: CountDownLatch
        /**
         * failures is the same AtomicInteger as finished in verifyPurchases.
         */
        private val failures: AtomicInteger

        constructor(
            prefix: String,
            latch: CountDownLatch,
            failures: AtomicInteger
        ) : super() {

            this.prefix = prefix
            this.latch = latch
            this.failures = failures
        }

        override fun onError(error: Throwable) {

            Console.error("$prefix ERROR: ${error.message}")

            failures.incrementAndGet()

            latch.countDown()
        }

        override fun onSuccess(result: Unit) {

            Console.log("$prefix Subscription verified successfully")

            latch.countDown()
        }
    }

    /**
     * Handed to billingManager.subscribe. Because it is nested rather than inner, the manager is
     * passed in explicitly. It unregisters the billing instance on both outcomes, and on success
     * it passes the purchases to verifyPurchases.
     */
    class VerifyPurchasesCallback(
        private val prefix: String,
        private val billingManager: Subscriptions,
        private val subscriptionsManager: SubscriptionsManager,
        private val callback: ResultHandler<User>
    ) : ResultHandler<List<Purchase>> {

        override fun onError(error: Throwable) {

            Console.log("$prefix ERROR: ${error.message}")

            billingManager.unregister()

            callback.onError(error)
        }

        override fun onSuccess(result: List<Purchase>) {

            Console.log("$prefix END :: Purchases = $result")

            billingManager.unregister()

            subscriptionsManager.verifyPurchases(result, callback)
        }
    }

    /**
     * Runs the steps after the refill API call: a progress refresh, then a user refresh, then
     * finishRefill. Failures in the progress or user refresh are logged and skipped, so the
     * caller's result depends only on setHearts.
     */
    class RefillCallback(
        private val prefix: String,
        private val callback: ResultHandler<Unit>
    ) : ResultHandler<Unit> {

        /**
         * An API failure ends the chain here, with no progress, user or hearts update.
         */
        override fun onError(error: Throwable) {

            callback.onError(error)
        }

        override fun onSuccess(result: Unit) {

            Console.log("$prefix API executed")

            Console.log("$prefix Refresh progress")

            try {

                ContentManager.obtain().getProgress(

                    "refillFree",

                    RefillRetryCallback(
                        prefix,
                        callback,
                        result
                    ),

                    false
                )

            } catch (ex: Throwable) {

                reportError(ex)

                Console.error("$prefix ${ex.message}")

                refreshUserOrRetry(prefix, callback, result)
            }
        }

        /**
         * Both outcomes go on to the user refresh, and the progress data is never read.
         */
        private class RefillRetryCallback(
            private val prefix: String,
            private val callback: ResultHandler<Unit>,
            private val result: Unit
        ) : ResultHandler<Progress> {

            override fun onError(error: Throwable) {

                reportError(error)

                Console.error("$prefix ${error.message}")

                refreshUserOrRetry(prefix, callback, result)
            }

            override fun onSuccess(data: Progress?) {

                refreshUserOrRetry(prefix, callback, result)
            }
        }

        companion object {

            /**
             * The final step of every refill path that got past the API call. It calls setHearts
             * with 5 and forwards its failure, or forwards the original Unit result on success.
             */
            private fun finishRefill(callback: ResultHandler<Unit>, result: Unit) {

                ContentManager.obtain().setHearts(

                    "SubscriptionsManager",

                    5L,

                    object : ResultHandler<Long> {

                        override fun onError(error: Throwable) {

                            callback.onError(error)
                        }

                        override fun onSuccess(data: Long) {

                            callback.onSuccess(result)
                        }
                    }
                )
            }

            /**
             * Every outcome, whether success, error or a thrown exception, leads to finishRefill,
             * so a failed user refresh never stops the refill from completing.
             */
            private fun refreshUserOrRetry(
                prefix: String,
                callback: ResultHandler<Unit>,
                result: Unit
            ) {

                Console.log("$prefix Refresh user")

                try {

                    UserManager.obtain().getMe2(

                        "refillFree.callback",

                        object : ResultHandler<User?> {

                            override fun onSuccess(data: User?) {

                                finishRefill(callback, result)
                            }

                            override fun onError(error: Throwable) {

                                Console.error("$prefix END :: Error: ${error.message}")

                                finishRefill(callback, result)
                            }
                        },

                        false
                    )

                } catch (ex: Throwable) {

                    Console.error("$prefix END :: Error (2): ${ex.message}")

                    finishRefill(callback, result)
                }
            }
        }
    }
}
