// Stand-in for com.android.billingclient (Play Billing 2.x): told when the billing setup finishes.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
