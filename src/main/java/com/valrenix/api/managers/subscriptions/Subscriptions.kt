/*
 * Runs a Google Play Billing subscription purchase and delivers the resulting purchases to
 * registered callbacks. An instance builds one BillingClient, connects it when needed, and
 * launches the billing flow for a single plan from a StatefulActivity. It then waits for the
 * caller to resume after the billing activity has been shown, queries the user's subscriptions,
 * acknowledges each purchase, notifies every subscriber and tears itself down with stop. Shared
 * state sits in the companion: a registry of subscriber callbacks and the set of live instances.
 * Three atomic flags per instance (flow launched, client connected, billing activity shown) decide
 * when the purchase fetch may start. getPurchases and getSkuDetails reuse the same
 * connect-then-query pattern without the purchase flow.
 */
package com.valrenix.api.managers.subscriptions

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.async.ResultHandler
import com.valrenix.api.managers.subscriptions.SubscriptionPlan
import app.callbacks.CallbackRegistry
import app.callbacks.ObserverAction
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProxyBillingActivity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.dalrovia.commons.activity.StatefulActivity
import com.dalrovia.commons.activity.StatefulActivityListener
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import app.factories.VarargsFactory
import app.callbacks2.Matcher
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Instances come only from the companion's create or getInstance, so each one is tracked in the
 * instances set.
 */
class Subscriptions private constructor() {

    /**
     * Calling activity, acquired in connectAndSubscribe and released and cleared in stop.
     */
    private var activity: StatefulActivity? = null
    /**
     * Built lazily under the instance lock by getOrCreateClient and only assigned while null, so
     * one client serves the whole life of the instance, including after stop.
     */
    private var billingClient: BillingClient? = null

    /**
     * Set from the launchBillingFlow response code in onProductDetails and cleared by stop; one of
     * the three conditions the visibility check requires.
     */
    private val flowLaunched = AtomicBoolean()
    /**
     * Shared connection state written by the three connection listeners; when true, fetches and
     * subscribe skip startConnection and query at once.
     */
    private val connected = AtomicBoolean()
    /**
     * Becomes true when the billing library's ProxyBillingActivity resumes, that is once the
     * purchase UI has actually been shown.
     */
    private val billingActivityUp = AtomicBoolean()
    /**
     * The hash code tells apart log lines of successive instances, since create replaces the
     * previous one.
     */
    private val logTag = "${TAG} :: ${hashCode()} ::"
    /**
     * Passed to the BillingClient builder, so purchase updates reported by the client arrive in
     * onPurchasesUpdated.
     */
    private val purchasesListener = PurchasesUpdatedListener { result, list -> onPurchasesUpdated(result, list) }

    /**
     * Per-subscriber action applied by subscribers.performOperation in handleError; it reports the
     * error and then passes the callback to the registry's receive.
     */
    private class ErrorDeliveryCallback(

        private val error: Throwable

    ) : ObserverAction<ResultHandler<List<Purchase>>> {

        override fun perform(callback: ResultHandler<List<Purchase>>) {

            callback.onError(error)

            subscribers.receive(callback)
        }
    }

    /**
     * Per-subscriber action used by handlePurchases once every purchase has been acknowledged; it
     * delivers the list and then passes the callback to the registry's receive.
     */
    private class PurchasesDeliveryCallback(

        private val purchases: List<Purchase>

    ) : ObserverAction<ResultHandler<List<Purchase>>> {

        override fun perform(callback: ResultHandler<List<Purchase>>) {

            callback.onSuccess(purchases)

            subscribers.receive(callback)
        }
    }

    /**
     * Registered on the application in connectAndSubscribe and unregistered in stop; only the
     * resume callback affects state, the rest log or do nothing.
     */
    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {

            Console.log("$logTag On create :: ${activity.javaClass.kotlin.simpleName}")
        }

        override fun onActivityDestroyed(activity: Activity) {

            Console.log("$logTag On destroy :: ${activity.javaClass.kotlin.simpleName}")
        }

        override fun onActivityPaused(activity: Activity) {

        }

        // Sequence this relies on: launching the flow shows ProxyBillingActivity (flag set), the
        // user finishes or cancels, then the caller resumes and the visibility check sees all
        // conditions true. Any other activity type is only logged.
        override fun onActivityResumed(activity: Activity) {

            if (activity is StatefulActivity) {

                activityListener.onActivityVisibilityChanged(activity, true)

            } else {

                if (activity is ProxyBillingActivity) {

                    Console.debug("$logTag Billing activity up")

                    billingActivityUp.set(true)

                } else {

                    Console.error(
                        "$logTag On resume :: ERROR ::" +
                                " ${StatefulActivity::class.simpleName} was expected" +
                                " :: Activity = ${activity.javaClass.kotlin.simpleName}"
                    )
                }
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {

        }

        override fun onActivityStarted(activity: Activity) {

        }

        override fun onActivityStopped(activity: Activity) {

        }
    }

    /**
     * Registered on the calling activity in connectAndSubscribe and removed in stop.
     */
    private val activityListener = object : StatefulActivityListener {

        // Only unregisters itself and logs; no flag or subscriber is touched here.
        override fun onActivityAlive(activity: StatefulActivity) {

            activity.unregister(this)

            Console.warning("Activity caller destroyed")
        }

        // Starts the purchase fetch only when the caller is visible, the flow launched and the
        // billing activity was shown; e.g. visible true, flowLaunched true, billingActivityUp
        // false only logs "Not yet".
        override fun onActivityVisibilityChanged(activity: StatefulActivity, visible: Boolean) {

            val tag = "$logTag READY ::"

            if (
                visible
                && flowLaunched.get()
                && billingActivityUp.get()
            ) {

                Console.info("$tag OK")

                // Work runs through AsyncExecutor; a Throwable reported to the first lambda goes
                // to handleError, which notifies all subscribers and stops the instance.
                AsyncExecutor.execute({

                    handleError(it)

                }, {

                    Console.log("$tag Going to obtain purchases now")

                    val purchases = mutableListOf<Purchase>()
                    val waiting = "Waiting ::"

                    Console.log("$tag $waiting START")

                    try {

                        // Fixed three-second pause before querying; an interruption is logged and
                        // the query still proceeds.
                        Thread.sleep(3_000)

                    } catch (e: Exception) {

                        Console.log("$tag ERROR: ${e.message}")
                    }

                    Console.log("$tag $waiting END")

                    val list = fetchPurchases(tag)

                    purchases.addAll(list)

                    if (list.isEmpty()) {

                        Console.error("$tag No purchases obtained")

                    } else {

                        Console.log("$tag Purchases obtained")
                    }

                    // handlePurchases only logs on an empty list, so the stop below is the
                    // teardown for that case; for a non-empty list stop runs inside
                    // handlePurchases after acknowledgement.
                    handlePurchases(purchases)

                    if (purchases.isEmpty()) {

                        stop()
                    }
                })

            } else {

                Console.log(
                    "$tag Not yet" +
                            " :: Active = $visible," +
                            " Ready = ${flowLaunched.get()}," +
                            " Billing loaded = ${billingActivityUp.get()}"
                )
            }
        }

        // Turns the asynchronous getPurchases into a blocking call: the latch of one is released
        // by either callback, and the wait lasts at most 60 seconds. On error, timeout or
        // interruption it returns whatever was collected, which is an empty list.
        private fun fetchPurchases(tag: String): List<Purchase> {

            val latch = CountDownLatch(1)
            val doGet = "$tag Do get purchases ::"
            val purchases = mutableListOf<Purchase>()

            getPurchases(object : ResultHandler<List<Purchase>> {

                override fun onSuccess(data: List<Purchase>) {

                    Console.log("$doGet Obtained the purchased goods list :: List = $data")

                    purchases.addAll(data)

                    latch.countDown()
                }

                override fun onError(error: Throwable) {

                    Console.error("$doGet ERROR: ${error.message}")

                    latch.countDown()
                }
            })

            try {

                if (!latch.await(60, TimeUnit.SECONDS)) {

                    Console.error("$doGet ERROR: Timeout")
                }

            } catch (e: Exception) {

                Console.error("$doGet ERROR: ${e.message}")
            }

            return purchases
        }
    }

    /**
     * Logs creation with this instance's tag.
     */
    init {

        Console.log("$logTag INIT")
    }

    /**
     * Entry point for buying a plan; the work runs through AsyncExecutor and a Throwable it
     * reports reaches only this subscriber through rejectPurchase, not the whole registry.
     */
    fun subscribe(

        activity: StatefulActivity,
        type: SubscriptionPlan,
        subscriber: ResultHandler<List<Purchase>>

    ) {

        AsyncExecutor.execute({

            rejectPurchase(subscriber, it)

        }, {

            connectAndSubscribe(type, subscriber, activity)
        })
    }

    /**
     * Queries active subscriptions, connecting first if needed; a Throwable reported by
     * AsyncExecutor goes straight to this callback.
     */
    fun getPurchases(callback: ResultHandler<List<Purchase>>) {

        AsyncExecutor.execute({

            propagatePurchasesError(callback, it)

        }, {

            fetchPurchases(callback)
        })
    }

    /**
     * Fetches SkuDetails for the yearly and monthly plans keyed by SubscriptionPlan; failures
     * reach only this callback.
     */
    fun getSkuDetails(subscriptionsCallback: ResultHandler<Map<SubscriptionPlan, SkuDetails>>) {

        AsyncExecutor.execute({

            propagateSkuError(subscriptionsCallback, it)

        }, {

            fetchSkuDetails(subscriptionsCallback)
        })
    }

    /**
     * Returns the same object that connectAndSubscribe registers and stop unregisters.
     */
    fun getLifecycleCallbacks(): Application.ActivityLifecycleCallbacks = lifecycleCallbacks

    /**
     * Reports the error to every registered subscriber and then stops this instance, so any call
     * to it ends the current purchase session.
     */
    fun handleError(error: Throwable) {

        subscribers.performOperation(ErrorDeliveryCallback(error), "onPurchaseFailed")

        stop()
    }

    /**
     * The callback runs from onAcknowledged whatever the response code, or directly when building
     * the params or calling the client throws, so the latch in handlePurchases counts down in both
     * cases.
     */
    fun acknowledgePurchase(

        purchase: Purchase,
        callback: Runnable

    ) {

        val tag = "$logTag Acknowledge :: Package = ${purchase.packageName}, Token = ${purchase.purchaseToken} ::"

        try {

            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            val client = getOrCreateClient()

            client?.acknowledgePurchase(params) {

                onAcknowledged(tag, callback, it)
            }

        } catch (e: Exception) {

            Console.error("$tag Not acknowledged :: ERROR: ${e.message}")

            callback.run()
        }
    }

    /**
     * Teardown in order: detach the activity listener, release the acquired activity, drop the
     * lifecycle callbacks, clear all three flags, then remove this instance from the set so
     * getInstance no longer returns it.
     */
    private fun stop() {

        val tag = "$logTag STOP ::"

        Console.log("$tag START")

        activity?.unregister(activityListener)

        activity?.release()
        activity = null

        BaseApplication.takeContext().unregisterActivityLifecycleCallbacks(lifecycleCallbacks)

        flowLaunched.set(false)
        connected.set(false)
        billingActivityUp.set(false)

        finish()

        Console.log("$tag END")
    }

    /**
     * Logs around unregister; currently the only step after the flags are cleared.
     */
    private fun finish() {

        val tag = "$logTag FINISH ::"

        Console.log("$tag START")

        unregister()

        Console.log("$tag END")
    }

    /**
     * Removes the instance from the tracked set without releasing its activity or callbacks.
     */
    fun unregister() {

        instances.remove(this)
    }

    /**
     * Synchronized on the instance so concurrent callers share one client. When the builder
     * throws, the exception is logged and null is returned; callers use safe calls, so no
     * connection or query is made in that case.
     */
    @Throws(IllegalArgumentException::class)
    private fun getOrCreateClient(): BillingClient? {

        synchronized(this) {

            val tag = "$logTag Get client ::"

            if (billingClient == null) {

                Console.log("$tag START")

                try {

                    billingClient = BillingClient
                        .newBuilder(BaseApplication.takeContext().applicationContext)
                        .enablePendingPurchases()
                        .setListener(purchasesListener)
                        .build()

                    Console.log("$tag END")

                } catch (e: Exception) {

                    AsyncExecutor.logException(e)

                    return null
                }
            }

            return billingClient
        }
    }

    /**
     * The lock covers only the scheduling step; acknowledgement and delivery run later in the
     * async block.
     */
    @Synchronized
    private fun handlePurchases(purchases: List<Purchase>) {

        val tag = "$logTag onPurchases :: Count = ${purchases.size} ::"

        if (purchases.isEmpty()) {

            Console.log("$tag No purchases")

        } else {

            Console.log("$tag Purchases = $purchases")

            AsyncExecutor.execute({

                AsyncExecutor.logException(it)

            }, {

                // One latch count per purchase, released by each acknowledgePurchase callback.
                val latch = CountDownLatch(purchases.size)

                purchases.forEach {

                    Console.log("$tag Going to acknowledge purchase")

                    acknowledgePurchase(it) {

                        latch.countDown()
                    }
                }

                try {

                    // The timeout scales with the list: two purchases allow 2 * 30 = 60 seconds.
                    // On timeout or interruption every subscriber gets an IOException and the
                    // instance stops through handleError.
                    if (!latch.await(purchases.size * 30L, TimeUnit.SECONDS)) {

                        Console.error("$tag Latch timeout")

                        handleError(IOException("On purchases failed"))

                        return@execute
                    }

                } catch (e: Exception) {

                    Console.error("$tag ERROR: ${e.message}")

                    handleError(IOException("On purchases failed"))

                    return@execute
                }


                // Reached only after every acknowledgement callback has run; subscribers get the
                // full list, then the session ends.
                subscribers.performOperation(PurchasesDeliveryCallback(purchases), "onPurchases")

                stop()
            })
        }
    }

    /**
     * Logs and fails a single subscriber; the registry and instance state are left as they are.
     */
    private fun rejectPurchase(

        subscriber: ResultHandler<List<Purchase>>,
        error: Throwable

    ) {

        Console.error("$logTag :: REJECTED")

        subscriber.onError(error)
    }

    /**
     * Sets up one purchase session: registers the subscriber, holds the activity, attaches the
     * activity and application listeners, then either subscribes at once on a known connection or
     * starts one and lets SubscribeConnectionListener call doSubscribe after setup.
     */
    private fun connectAndSubscribe(

        plan: SubscriptionPlan,
        subscriber: ResultHandler<List<Purchase>>,
        activity: StatefulActivity

    ) {

        val tag = "$logTag $plan ::"

        Console.log("$tag START")

        // A subscriber already in the registry is not added twice, so it is notified once per
        // delivery.
        if (subscribers.matches(subscriber)) {

            Console.log("$tag START :: Already registered :: Subscriber = $subscriber")

        } else {

            subscribers.accept(subscriber)
        }

        // Holds the activity under this class's tag until stop calls release.
        activity.acquire(TAG)

        this.activity = activity

        Console.log("$tag Activity state listener :: REGISTERING")

        if (activity.isRegistered(activityListener)) {

            Console.log("$tag Activity state listener :: ALREADY REGISTERED")

        } else {

            activity.register(activityListener)

            Console.log("$tag Activity state listener :: REGISTERED")
        }

        // Registered on each call; stop removes it.
        BaseApplication.takeContext().registerActivityLifecycleCallbacks(lifecycleCallbacks)

        try {

            // Built before the connection check, so the listener object exists even when it is not
            // used.
            val client = getOrCreateClient()
            val listener = SubscribeConnectionListener(
                tag, this@Subscriptions, plan, client, activity
            )

            if (connected.get()) {

                Console.log("$tag Already connected")

                doSubscribe(tag, plan, client, activity)

            } else {

                try {

                    Console.log("$tag Start connection")

                    client?.startConnection(listener)

                } catch (e: Exception) {

                    // A failure to start the connection is sent to all subscribers and ends the
                    // session.
                    handleError(e)
                }
            }

        } catch (e: IllegalArgumentException) {

            handleError(e)
        }
    }

    /**
     * Same connect-then-query pattern as fetchPurchases; SkuDetailsConnectionListener runs
     * querySkuDetails once setup succeeds, and every failure goes only to this callback.
     */
    private fun fetchSkuDetails(

        callback: ResultHandler<Map<SubscriptionPlan, SkuDetails>>

    ) {

        try {

            val billingClient = getOrCreateClient()
            val listener = SkuDetailsConnectionListener(this, callback, billingClient)

            if (connected.get()) {

                querySkuDetails(billingClient, callback)

            } else {

                try {

                    Console.log("$logTag Start connection")

                    billingClient?.startConnection(listener)

                } catch (e: Exception) {

                    callback.onError(e)
                }
            }

        } catch (e: IllegalArgumentException) {

            callback.onError(e)
        }
    }

    /**
     * Queries at once when already connected; otherwise PurchasesConnectionListener runs the query
     * after setup. Failures go only to this callback.
     */
    private fun fetchPurchases(

        callback: ResultHandler<List<Purchase>>

    ) {

        try {

            val billingClient = getOrCreateClient()
            val listener = PurchasesConnectionListener(this, callback, billingClient)

            if (connected.get()) {

                queryPurchasesWhenReady(callback, billingClient)

            } else {

                try {

                    Console.log("$logTag Start connection")

                    billingClient?.startConnection(listener)

                } catch (e: Exception) {

                    callback.onError(e)
                }
            }

        } catch (e: IllegalArgumentException) {

            callback.onError(e)
        }
    }

    /**
     * Moves the query onto AsyncExecutor, so it can be called from a billing connection callback;
     * a Throwable reported there goes to this callback.
     */
    private fun queryPurchasesWhenReady(

        callback: ResultHandler<List<Purchase>>,
        billingClient: BillingClient?

    ) {

        AsyncExecutor.execute({

            propagateQueryError(callback, it)

        }, {

            queryPurchasesAsync(billingClient, callback)
        })
    }

    /**
     * "subs" is the subscription product type; a throw from the client reaches the callback
     * wrapped in IllegalStateException.
     */
    private fun queryPurchasesAsync(

        billingClient: BillingClient?,
        callback: ResultHandler<List<Purchase>>

    ) {

        try {

            billingClient?.queryPurchasesAsync("subs") { res, purchases ->

                onPurchasesQueried(callback, res, purchases)
            }

        } catch (e: Exception) {

            callback.onError(IllegalStateException(e))
        }
    }

    /**
     * Requests details only for the yearly and monthly plan identifiers, as subscription SKUs.
     */
    private fun querySkuDetails(

        billingClient: BillingClient?,
        subscriptionsCallback: ResultHandler<Map<SubscriptionPlan, SkuDetails>>

    ) {

        val list = listOf(SubscriptionPlan.YEARLY.type, SubscriptionPlan.MONTHLY.type)

        try {

            val params = SkuDetailsParams.newBuilder().setType("subs").setSkusList(list).build()

            billingClient?.querySkuDetailsAsync(params) { res, details ->

                onSkuDetailsResponse(subscriptionsCallback, res, details)
            }

        } catch (e: Exception) {

            subscriptionsCallback.onError(e)
        }
    }

    /**
     * Called by the client through purchasesListener; only an OK result with a non-empty list
     * reaches handlePurchases. An error code, an empty list or null is logged and no subscriber is
     * notified here.
     */
    private fun onPurchasesUpdated(

        result: BillingResult,
        purchases: MutableList<Purchase>?

    ) {

        val tag = "$logTag On purchases updated ::"

        Console.log("$tag START")

        if (result.responseCode == OK) {

            Console.log("$tag OK")

            if (purchases != null) {

                if (purchases.isNotEmpty()) {

                    Console.log("$tag List = $purchases")

                    handlePurchases(purchases)

                } else {

                    Console.warning("$tag List is empty")
                }
            }

            if (purchases == null) {

                Console.warning("$tag List is null")
            }

        } else {

            Console.warning("$tag ERROR :: Response code = ${result.responseCode}")
        }
    }

    /**
     * Logs the outcome, then always runs the runnable so the waiting latch is released even when
     * acknowledgement failed.
     */
    private fun onAcknowledged(

        tag: String,
        runnable: Runnable,
        billingResult: BillingResult

    ) {

        if (billingResult.responseCode == OK) {

            Console.debug("$tag Acknowledged")

        } else {

            Console.error("$tag Not acknowledged :: Response code = ${billingResult.responseCode}")
        }

        runnable.run()
    }

    /**
     * An OK result with an empty list still counts as success; any other code becomes an
     * IllegalStateException carrying the response code.
     */
    private fun onPurchasesQueried(

        callback: ResultHandler<List<Purchase>>,
        res: BillingResult,
        purchases: List<Purchase>

    ) {

        val tag = "$logTag Query purchases async ::"

        if (res.responseCode == OK) {

            if (purchases.isEmpty()) {

                Console.error("$tag Purchases obtained :: Purchases = NO PURCHASES")

            } else {

                Console.log("$tag Purchases obtained :: Purchases = $purchases")
            }

            callback.onSuccess(purchases)

            return
        }

        val error = "Purchases obtaining error :: Response code = ${res.responseCode}"

        callback.onError(IllegalStateException(error))
    }

    /**
     * Keys each detail by SubscriptionPlan.fromSku and drops SKUs it does not map; e.g. details
     * for the yearly plan and one unknown SKU give a one-entry map. An empty map, an error code or
     * a null list all become IllegalStateException.
     */
    private fun onSkuDetailsResponse(

        subscriptionsCallback: ResultHandler<Map<SubscriptionPlan, SkuDetails>>,
        res: BillingResult,
        details: MutableList<SkuDetails>?

    ) {

        if (res.responseCode == OK && details != null) {

            Console.log("$logTag Got SKU details, Count: ${details.size}")

            val skus = mutableMapOf<SubscriptionPlan, SkuDetails>()

            details.forEach {

                Console.log("$logTag SKU: $it")

                val plan = SubscriptionPlan.fromSku(it.sku)

                plan?.let { plan ->

                    skus[plan] = it
                }
            }

            if (skus.isEmpty()) {

                subscriptionsCallback.onError(IllegalStateException("No SKUs found"))

            } else {

                subscriptionsCallback.onSuccess(skus)
            }

        } else {

            subscriptionsCallback.onError(

                IllegalStateException("SKUs obtaining error resp. code: ${res.responseCode}")
            )
        }
    }

    /**
     * Error path for getSkuDetails when AsyncExecutor reports a Throwable.
     */
    private fun propagateSkuError(

        subscriptionsCallback: ResultHandler<Map<SubscriptionPlan, SkuDetails>>,
        error: Throwable
    ) {

        subscriptionsCallback.onError(error)
    }

    /**
     * Error path for queryPurchasesWhenReady when AsyncExecutor reports a Throwable.
     */
    private fun propagateQueryError(

        callback: ResultHandler<List<Purchase>>,
        error: Throwable

    ) {

        callback.onError(error)
    }

    /**
     * Error path for getPurchases when AsyncExecutor reports a Throwable.
     */
    private fun propagatePurchasesError(

        callback: ResultHandler<List<Purchase>>,
        error: Throwable

    ) {

        callback.onError(error)
    }

    /**
     * Asks for the details of the single product whose id is plan.type, as a subscription; the
     * answer is handled in onProductDetails.
     */
    private fun doSubscribe(

        tag: String,
        plan: SubscriptionPlan,
        billingClient: BillingClient?,
        activity: StatefulActivity

    ) {

        val doSubscribe = "$tag doSubscribe ::"
        val productParams = QueryProductDetailsParams.Product.newBuilder().setProductId(plan.type).setProductType("subs").build()
        val list = listOf(productParams)
        val params = QueryProductDetailsParams.newBuilder().setProductList(list).build()

        billingClient?.queryProductDetailsAsync(params) { result, products ->

            onProductDetails(doSubscribe, billingClient, activity, result, products)
        }
    }

    /**
     * Requires exactly one product: an error code, none or several each end the session through
     * handleError. For the one product the first offer is used; e.g. with three offers only
     * offers[0]'s token goes into the billing flow.
     */
    private fun onProductDetails(

        doSubscribe: String,
        billingClient: BillingClient,
        activity: StatefulActivity,
        result: BillingResult,
        products: MutableList<ProductDetails>

    ) {

        Console.log("$doSubscribe $result :: $products")

        if (result.responseCode != OK) {

            handleError(IOException("Billing error :: Response code = ${result.responseCode}"))

            return
        }

        if (products.isEmpty()) {

            handleError(IllegalArgumentException("No products found"))

            return
        }

        Console.log("$doSubscribe Product(s) found: ${products.size}")

        if (products.size > 1) {

            handleError(IllegalArgumentException("Multiple products found"))

            return
        }

        val detailsParamsList = mutableListOf<BillingFlowParams.ProductDetailsParams>()

        products.forEach {

            Console.log("$doSubscribe Product found: $it")

            val offers = it.subscriptionOfferDetails

            Console.log("$doSubscribe Offers count: ${offers?.size ?: 0}")

            // return@forEach only skips this product, and with exactly one product nothing more
            // runs after it.
            if (offers == null) {

                handleError(IllegalArgumentException("No offers found"))

                return@forEach
            }

            if (offers.isEmpty()) {

                handleError(IllegalArgumentException("No offers found"))

                return@forEach
            }

            val offer = offers[0]

            Console.log("$doSubscribe Offer is available :: Offer = $offer")

            val detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(it)
                .setOfferToken(offer?.offerToken ?: "")
                .build()

            Console.log("$doSubscribe Product details = $detailsParams")

            detailsParamsList.add(detailsParams)

            // Built inside the loop because the size check above guarantees a single pass with a
            // single entry.
            val billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(detailsParamsList).build()

            Console.log("$doSubscribe Billing flow params created")

            // Shows the billing UI over the calling activity; the result here only tells whether
            // the flow started, not whether a purchase was made.
            val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)

            Console.log("$doSubscribe Billing flow result obtained")

            val launched = billingResult.responseCode == OK

            // A true value, together with billingActivityUp, lets the later resume of the caller
            // trigger the purchase fetch.
            flowLaunched.set(launched)

            if (!launched) {

                handleError(

                    IllegalStateException(
                        "Error launching billing flow :: Response code = ${billingResult.responseCode}"
                    )
                )
            }
        }
    }

    /**
     * The local connected flag separates a disconnect after setup (only the shared flag is
     * cleared) from one before setup, which fails the callback.
     */
    private class SkuDetailsConnectionListener(

        private val subscriptions: Subscriptions,
        private val callback: ResultHandler<Map<SubscriptionPlan, SkuDetails>>,
        private val billingClient: BillingClient?

    ) : BillingClientStateListener {

        private val connected = AtomicBoolean()

        /**
         * Marks setup as reached whatever the response code, so a later disconnect is treated as a
         * plain drop.
         */
        override fun onBillingSetupFinished(br: BillingResult) {

            connected.set(true)

            if (br.responseCode == OK) {

                Console.log("${subscriptions.logTag} Billing service connected")

                subscriptions.connected.set(true)

                try {

                    subscriptions.querySkuDetails(billingClient, callback)

                } catch (e: Exception) {

                    callback.onError(e)
                }

            } else {

                val text = "Not connected :: Response code = ${br.responseCode}"
                val error = IOException(text)

                callback.onError(error)
            }
        }

        override fun onBillingServiceDisconnected() {

            if (connected.get()) {

                Console.log("Billing service disconnected")

                subscriptions.connected.set(false)

            } else {

                val error = IOException("Billing service disconnected")

                callback.onError(error)
            }
        }
    }

    /**
     * Same pattern as the SKU listener, but on success it hands over to queryPurchasesWhenReady,
     * which runs the query on AsyncExecutor.
     */
    private class PurchasesConnectionListener(

        private val subscriptions: Subscriptions,
        private val callback: ResultHandler<List<Purchase>>,
        private val billingClient: BillingClient?

    ) : BillingClientStateListener {

        private val connected = AtomicBoolean()

        /**
         * Setup is marked first, so a disconnect after this point clears the shared flag instead
         * of failing the callback.
         */
        override fun onBillingSetupFinished(br: BillingResult) {

            connected.set(true)

            if (br.responseCode == OK) {

                Console.log("${subscriptions.logTag} Billing service connected")

                subscriptions.connected.set(true)

                subscriptions.queryPurchasesWhenReady(callback, billingClient)

            } else {

                val text = "Not connected :: Response code = ${br.responseCode}"
                val error = IOException(text)

                callback.onError(error)
            }
        }

        override fun onBillingServiceDisconnected() {

            if (connected.get()) {

                Console.log("Billing service disconnected")

                subscriptions.connected.set(false)

            } else {

                val error = IOException("Billing service disconnected")

                callback.onError(error)
            }
        }
    }

    /**
     * Connection listener for a purchase session: on success it launches the product query through
     * doSubscribe; each failure goes through handleError, notifying all subscribers and stopping
     * the instance.
     */
    private class SubscribeConnectionListener(

        private val tag: String,
        private val subscriptions: Subscriptions,
        private val plan: SubscriptionPlan,
        private val billingClient: BillingClient?,
        private val activity: StatefulActivity

    ) : BillingClientStateListener {

        private val connected = AtomicBoolean()

        /**
         * Setup is marked before the code check, so a later disconnect only clears the shared
         * flag.
         */
        override fun onBillingSetupFinished(br: BillingResult) {

            connected.set(true)

            if (br.responseCode == OK) {

                Console.log("$tag Billing service connected")

                subscriptions.connected.set(true)

                subscriptions.doSubscribe(tag, plan, billingClient, activity)

            } else {

                val text = "Not connected :: ${br.responseCode}"
                val error = IOException(text)

                subscriptions.handleError(error)
            }
        }

        override fun onBillingServiceDisconnected() {

            if (connected.get()) {

                Console.log("Billing service disconnected")

                subscriptions.connected.set(false)

            } else {

                val error = IOException("Billing service disconnected")

                subscriptions.handleError(error)
            }
        }
    }

    /**
     * Holds the state shared by every instance: the subscriber registry and the set of live
     * instances. Its matcher methods delegate to the registry.
     */
    companion object : VarargsFactory<Subscriptions>, Matcher<ResultHandler<List<Purchase>>> {

        private const val TAG = "Subscriptions"

        /**
         * Subscribers outlive any one instance, so a new session reaches callbacks added during an
         * earlier one.
         */
        private val subscribers = CallbackRegistry<ResultHandler<List<Purchase>>>(TAG)
        /**
         * Copy-on-write, so clearAll can iterate while stop removes entries.
         */
        private val instances = CopyOnWriteArraySet<Subscriptions>()

        /**
         * The params are not used; every earlier instance is stopped before the new one is added,
         * so after create it is the only entry in the set.
         */
        override fun create(vararg params: Any): Subscriptions {

            clearAll()

            return Subscriptions().apply {

                instances.add(this)
            }
        }

        /**
         * The instance in use, or a new one when every earlier one has been unregistered.
         */
        fun getInstance(): Subscriptions = instances.firstOrNull() ?: create()

        /**
         * Delegates to the registry; connectAndSubscribe uses the same check to avoid duplicates.
         */
        override fun matches(subscriber: ResultHandler<List<Purchase>>): Boolean {

            return subscribers.matches(subscriber)
        }

        /**
         * Adds a subscriber to the registry, as connectAndSubscribe does for a new one.
         */
        override fun accept(subscriber: ResultHandler<List<Purchase>>) {

            subscribers.accept(subscriber)
        }

        /**
         * Delegates to the registry's receive, the same call the delivery actions make after each
         * callback.
         */
        override fun receive(subscriber: ResultHandler<List<Purchase>>) {

            subscribers.receive(subscriber)
        }

        /**
         * Stops and forgets every live instance; the next getInstance builds a fresh one.
         */
        @Throws(IllegalStateException::class)
        fun reset() {

            val tag = "$TAG :: RESET ::"

            Console.log("$tag START")

            clearAll()

            Console.log("$tag END")
        }

        /**
         * Each stop removes its own instance while the loop walks a snapshot of the set; the final
         * clear empties whatever is left.
         */
        private fun clearAll() {

            for (instance: Subscriptions in instances) {

                instance.stop()
            }

            instances.clear()
        }
    }
}
