/*
 * Formats a price as a currency string in the device's default locale. The currency comes from the
 * given code; if that lookup fails, it falls back to the default locale's currency, and then to US
 * dollars.
 */
package com.zaldelix.ctr2.billing;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class StoreProduct {
    private static Currency getCurrency(String currency) {
        try {
            return Currency.getInstance(currency);
        } catch (NullPointerException | IllegalArgumentException ignored) {
        }

        // This is reached when the code is null or not a valid ISO 4217 code.
        try {
            return Currency.getInstance(Locale.getDefault());
        } catch (NullPointerException | IllegalArgumentException ignored) {
        }

        return Currency.getInstance(new Locale("en", "US"));
    }


    public static String getFormattedPrice(String currency, double price) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(getCurrency(currency));

        return format.format(price);
    }
}
