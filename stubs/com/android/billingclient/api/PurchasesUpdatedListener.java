// Stand-in for Play Billing's PurchasesUpdatedListener (com.android.billingclient:billing, an AAR
// for the Play Store app, which no host has). Called members only.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
