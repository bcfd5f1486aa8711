// Stand-in for com.android.billingclient (Play Billing 2.x): a purchase the store reports.
package com.android.billingclient.api;

public class Purchase {

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String sku;
    private final String purchaseToken;
    private final String developerPayload;
    private final int purchaseState;

    /**
     * The fields are passed in directly, unlike the library, which builds a Purchase from its JSON
     * and signature.
     */
    public Purchase(String sku, String purchaseToken, String developerPayload, int purchaseState) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.developerPayload = developerPayload;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
