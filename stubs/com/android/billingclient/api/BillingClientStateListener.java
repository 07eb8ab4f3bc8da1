// Stand-in for Play Billing's BillingClientStateListener (com.android.billingclient:billing, an AAR
// for the Play Store app, which no host has). Called members only.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
