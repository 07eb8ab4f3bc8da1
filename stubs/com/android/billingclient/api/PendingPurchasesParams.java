// Stand-in for Play Billing's PendingPurchasesParams (com.android.billingclient:billing, an AAR for
// the Play Store app, which no host has). Called members only. The stand-in store makes no pending
// purchases, so the setting changes nothing.
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Records nothing, unlike Play Billing's builder, which keeps this flag.
         */
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
