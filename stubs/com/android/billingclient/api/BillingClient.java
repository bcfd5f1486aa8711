// Stand-in for com.android.billingclient (Play Billing 2.x BillingClient): there is no store here, so
// setup finishes with BILLING_UNAVAILABLE and no flow buys anything. Only a test sets what the store
// answers, through the static test hooks below; callbacks run synchronously on the calling thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    // Test hooks. The response code that setup finishes with.
    public static int setupResponseCode = BillingResponseCode.BILLING_UNAVAILABLE;
    // Test hooks. The products the store offers once setup is OK; a query answers those it asks for.
    public static final List<SkuDetails> storeSkus = new ArrayList<>();
    // Test hooks. Every billing flow launched on a set-up client, in order.
    public static final List<BillingFlowParams> launchedFlows = new ArrayList<>();
    private static PurchasesUpdatedListener purchasesListener;

    /** Test hook: the store reports a purchase result to the listener of the last client built. */
    public static void deliverPurchases(int responseCode, List<Purchase> purchases) {
        purchasesListener.onPurchasesUpdated(new BillingResult(responseCode), purchases);
    }

    /** Test hook: back to no store. */
    public static void reset() {
        setupResponseCode = BillingResponseCode.BILLING_UNAVAILABLE;
        storeSkus.clear();
        launchedFlows.clear();
    }

    private boolean ready;

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This does nothing here; the real Builder.build() throws unless it was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Unlike the real build(), a missing listener is not rejected here.
         */
        public BillingClient build() {
            purchasesListener = listener;
            return new BillingClient();
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = setupResponseCode == BillingResponseCode.OK;
        listener.onBillingSetupFinished(new BillingResult(setupResponseCode));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) {
            listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : storeSkus) {
            if (params.getSkusList().contains(details.getSku())) found.add(details);
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /** Opens no store screen: the flow is only recorded, and its result comes from deliverPurchases. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        launchedFlows.add(params);
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(new BillingResult(
                ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED));
    }
}
