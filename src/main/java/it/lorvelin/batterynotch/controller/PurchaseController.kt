/*
 * Wraps the Play Billing client in a process-wide singleton that loads details for six in-app
 * products, launches purchases and records completed ones in preferences. initialize must run
 * first: it stores the context, builds and connects the client, and once connected queries the
 * product list, publishing each stage through retrievePurchaseResult. buy remembers the chosen
 * product id in skuToBuy and starts the flow. The library then calls onPurchasesUpdated, which
 * posts the raw outcome to purchaseResultCode, stores a value keyed by product id for each
 * purchased item, acknowledges it and posts a success or error message to purchaseResult.
 */
package it.lorvelin.batterynotch.controller

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import es.dmoral.prefs.Prefs
import it.lorvelin.batterynotch.R

@SuppressLint("StaticFieldLeak")
object PurchaseController : PurchasesUpdatedListener {

    /**
     * Kept for the object's lifetime and used for strings and preferences inside callbacks;
     * reading it or billingClient before initialize throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    private lateinit var billingClient: BillingClient
    /**
     * Product id of the flow most recently started by buy, so onPurchasesUpdated can report and
     * store against it; it is cleared only when an update is not a successful purchase.
     */
    private var skuToBuy: String? = null

    /**
     * Snapshot of the product query state; each stage posts a new instance rather than changing
     * the current one.
     */
    class RetrievePurchaseResultWrapper {
        var success: Boolean = true
        var message: String? = null
        var skus: List<SkuDetails> = ArrayList()
        var loading = false
    }

    var retrievePurchaseResult: MutableLiveData<RetrievePurchaseResultWrapper> =
        MutableLiveData()
    /**
     * Always holds a single entry: true with the success text, or false with the error text.
     */
    var purchaseResult: MutableLiveData<HashMap<Boolean, String>> =
        MutableLiveData()
    /**
     * Product id and raw response code of the latest purchase update, posted before any other
     * handling.
     */
    var purchaseResultCode: MutableLiveData<Pair<String, Int>> =
        MutableLiveData()


    fun initialize(context: Context) {

        this.context = context

        // Loading is posted before connecting, so observers see progress until a callback posts a
        // final state.
        retrievePurchaseResult.value =
            RetrievePurchaseResultWrapper().apply { loading = true }

        // Registering this object as the listener routes every purchase result into
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context).setListener(this)
            .enablePendingPurchases().build()
        billingClient.startConnection(object : BillingClientStateListener {

            override fun onBillingSetupFinished(billingResult: BillingResult) {

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                    // The BillingClient is ready. You can query purchases here.
                {

                    val skuList = ArrayList<String>()
                    skuList.add("unlockall")
                    skuList.add("unlock_battery_notch_color")
                    skuList.add("unlock_resize_on_percentage")
                    skuList.add("hide_in_fullscreen")
                    skuList.add("blacklist")
                    skuList.add("blacklist_hide_fullscreen")
                    val params = SkuDetailsParams.newBuilder()
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

                    // A non-OK code or a null list both end in a failed result; an OK answer with
                    // an empty list still counts as success with no products.
                    billingClient.querySkuDetailsAsync(
                        params.build()
                    ) { billingResult1: BillingResult, skuDetailsList: List<SkuDetails>? ->
                        if (billingResult1.responseCode != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
                            retrievePurchaseResult.value =
                                RetrievePurchaseResultWrapper().apply {
                                    success = false
                                    message =
                                        getMessageFromErrorCode(
                                            context,
                                            billingResult1.responseCode
                                        )
                                    loading = false
                                }

                        } else {

                            retrievePurchaseResult.value =
                                RetrievePurchaseResultWrapper().apply {
                                    success = true
                                    message = null
                                    skus = skuDetailsList
                                    loading = false
                                }
                        }
                    }
                } else {

                    retrievePurchaseResult.value =
                        RetrievePurchaseResultWrapper().apply {
                            success = false
                            message =
                                getMessageFromErrorCode(
                                    context,
                                    billingResult.responseCode
                                )
                            loading = false
                        }
                }
            }

            // Unlike the other failure paths, this one leaves loading at its default false and
            // uses the fixed disconnected text rather than a code lookup.
            override fun onBillingServiceDisconnected() {

                retrievePurchaseResult.value =
                    RetrievePurchaseResultWrapper().apply {
                        success = false
                        message = context.getString(R.string.serviceDisconnected)
                    }
            }
        })

    }


    fun buy(
        activity: Activity,
        skuDetails: SkuDetails
    ) {

        val billingFlowParams =
            BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()

        // Recorded before launching, so the later purchase update can be matched to this product.
        skuToBuy = skuDetails.sku
        billingClient.launchBillingFlow(activity, billingFlowParams)
    }


    /**
     * Maps a billing response code to a localized message. -1 gives the disconnected text, and any
     * unlisted code, such as the -2 that onPurchasesUpdated uses for a null result, is formatted
     * into the generic unknown-error string.
     */
    internal fun getMessageFromErrorCode(context: Context, responseCode: Int): String {

        return when (responseCode) {
            BillingClient.BillingResponseCode.USER_CANCELED -> context.getString(R.string.userCanceled)
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> context.getString(R.string.serviceUnavailable)
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> context.getString(R.string.billingUnavailable)
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> context.getString(R.string.itemNotAvailable)
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> context.getString(R.string.developererror)
            BillingClient.BillingResponseCode.ERROR -> context.getString(R.string.errorinapppurchase)
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> context.getString(R.string.alreadyboughtitem)
            -1 -> context.getString(R.string.serviceDisconnected)
            else -> context.getString(R.string.unknowError, responseCode)
        }
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult?,
        purchases: List<Purchase>?
    ) {
        // With no product started the id is the empty string, and a null result is reported as
        // code -2.
        purchaseResultCode.value =
            Pair(
                skuToBuy ?: "",
                billingResult?.responseCode ?: -2
            )

        if (billingResult?.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {

                // Pending and other non-purchased states are skipped, so they are neither stored
                // nor acknowledged.
                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                    continue
                }

                val prefsArray =
                    purchase.purchaseToken.toCharArray().toMutableList()

                // Inserts '1' after the first six characters, so the token abcdefgh is stored as
                // abcdef1gh; a token shorter than six characters makes add throw
                // IndexOutOfBoundsException.
                prefsArray.add(6, '1')

                Prefs.with(context).write(
                    purchase.sku,
                    prefsArray.joinToString("")
                )

                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setDeveloperPayload(purchase.developerPayload).setPurchaseToken(purchase.purchaseToken)
                    .build()
                // The acknowledgement result is only logged; the success message below is posted
                // without waiting for it.
                billingClient.acknowledgePurchase(
                    acknowledgePurchaseParams
                ) { result ->
                    Log.e("#####", result.responseCode.toString())
                }
            }
            // Posted after the loop even if every purchase was skipped as not purchased.
            purchaseResult.value =
                hashMapOf(true to context.getString(R.string.purchaseSuccess))
        } else {

            // Reached for any non-OK code, or for an OK code with a null purchase list.
            if (billingResult!!.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

                // 'A'..'z' spans 58 characters, including the six symbols between Z and a. 26 of
                // them are taken in shuffled order and '1' is inserted at index 6, giving a
                // 27-character value stored under skuToBuy with '1' in the same position as the
                // value stored for a real purchase.
                val randomizer = ('A'..'z').map { it }.shuffled().subList(0, 26)
                    .toMutableList()

                randomizer.add(6, '1')

                Prefs.with(context).write(
                    skuToBuy,
                    randomizer.joinToString("")
                )
            }


            // Cleared so that a later update arriving without a new buy reports an empty product
            // id.
            skuToBuy = null

            // billingResult is used here without a null check because the !! above has already
            // smart-cast it to non-null.
            purchaseResult.value =
                hashMapOf(
                    false to getMessageFromErrorCode(
                        context, billingResult.responseCode
                    )
                )
        }
    }

}
