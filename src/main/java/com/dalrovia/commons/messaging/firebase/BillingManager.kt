/*
 * Keeps the subscriptions Play Billing lists as purchased for this user in an in-memory list.
 * refresh() creates the client on first use, connects it when needed and queries subscriptions.
 * Store updates and query results both go through replace(), which keeps only PURCHASED entries.
 * reset() clears the list and closes the client, so the next refresh() starts again from nothing.
 */
package com.dalrovia.commons.messaging.firebase

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.logging.Console
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The purchase state of the signed-in user as Play Billing reports it. refresh() asks the store
 * again, reset() forgets it (on logout). Without a store the list stays empty.
 */
object BillingManager : PurchasesUpdatedListener {

    private const val TAG = "Billing :: Manager ::"

    /**
     * A copy-on-write list lets the billing callbacks replace its contents while other threads
     * read it.
     */
    private val purchases = CopyOnWriteArrayList<Purchase>()

    private var client: BillingClient? = null

    @Synchronized
    fun refresh() {

        // The client is built once and kept until reset(). Pending purchases are enabled for
        // one-time products.
        val billing = client ?: BillingClient.newBuilder(BaseApplication.takeContext())
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
            .also { client = it }

        // A client that is already connected is queried straight away without reconnecting.
        if (billing.isReady) {

            queryPurchases(billing)
            return
        }

        // The connection result arrives later on a callback, and purchases are read only when the
        // setup answer is OK.
        billing.startConnection(object : BillingClientStateListener {

            override fun onBillingSetupFinished(result: BillingResult) {

                if (result.responseCode == BillingClient.BillingResponseCode.OK) {

                    queryPurchases(billing)

                } else {

                    Console.warning("$TAG Not connected :: ${result.responseCode} ${result.debugMessage}")
                }
            }

            // A disconnect is only logged. The next refresh() finds the client not ready and
            // connects it again.
            override fun onBillingServiceDisconnected() {

                Console.warning("$TAG Disconnected")
            }
        })
    }

    @Synchronized
    fun reset() {

        purchases.clear()

        client?.endConnection()
        client = null
    }

    /**
     * Purchases from the purchase flow replace the whole list, not merge with it. Answers that are
     * not OK leave it unchanged.
     */
    override fun onPurchasesUpdated(result: BillingResult, updated: MutableList<Purchase>?) {

        if (result.responseCode == BillingClient.BillingResponseCode.OK) {

            updated?.let { replace(it) }
        }
    }

    private fun queryPurchases(billing: BillingClient) {

        // Only subscriptions are queried, so one-time products never reach the list.
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()

        billing.queryPurchasesAsync(params) { result, list ->

            if (result.responseCode == BillingClient.BillingResponseCode.OK) {

                replace(list)

            } else {

                Console.warning("$TAG Purchases not read :: ${result.responseCode}")
            }
        }
    }

    private fun replace(list: List<Purchase>) {

        purchases.clear()
        // Pending and unspecified purchases are dropped, so the list holds only completed ones.
        purchases.addAll(list.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED })

        Console.log("$TAG Purchases :: ${purchases.size}")
    }
}
