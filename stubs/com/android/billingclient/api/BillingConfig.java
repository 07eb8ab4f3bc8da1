// Stand-in for Play Billing's BillingConfig (com.android.billingclient:billing, an AAR for the Play
// Store app, which no host has). Called members only: the store's country.
package com.android.billingclient.api;

public final class BillingConfig {
    private final String countryCode;

    BillingConfig(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
