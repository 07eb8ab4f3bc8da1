// Stand-in for Play Billing's GetBillingConfigParams (com.android.billingclient:billing, an AAR for
// the Play Store app, which no host has). Called members only; it carries nothing.
package com.android.billingclient.api;

public final class GetBillingConfigParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public GetBillingConfigParams build() {
            return new GetBillingConfigParams();
        }
    }
}
