// Stand-in for Play Billing's UnfetchedProduct (com.android.billingclient:billing, an AAR for the
// Play Store app, which no host has): a product asked for that the store does not sell. Only its
// toString is called.
package com.android.billingclient.api;

public final class UnfetchedProduct {
    private final String productId;
    private final String productType;

    UnfetchedProduct(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    @Override
    public String toString() {
        return "UnfetchedProduct{productId=" + productId + ", productType=" + productType + "}";
    }
}
