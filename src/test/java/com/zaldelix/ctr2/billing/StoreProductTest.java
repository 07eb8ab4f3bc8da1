/*
 * Checks StoreProduct.getFormattedPrice for a known currency code, an unknown code and a missing
 * one. The default locale is pinned to US before each test and restored afterwards, so other tests
 * keep their own locale.
 */
package com.zaldelix.ctr2.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreProductTest {
    private Locale saved;

    @Before
    public void setUp() {
        saved = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(saved);
    }

    @Test
    public void formatsKnownCurrencyInDeviceLocale() {
        // EUR formatted for en-US puts the euro sign first and keeps two decimals.
        assertEquals("€1.99", StoreProduct.getFormattedPrice("EUR", 1.99));
    }

    @Test
    public void unknownOrMissingCodeFallsBackToLocaleCurrency() {
        // XYZW names no currency, so the US locale's dollar is used.
        assertEquals("$2.50", StoreProduct.getFormattedPrice("XYZW", 2.5));
        Locale.setDefault(Locale.GERMANY);
        // In the German format the euro comes after the amount, with a decimal comma and a
        // non-breaking space.
        assertEquals("2,50\u00a0€", StoreProduct.getFormattedPrice(null, 2.5));
        // A locale without a country has no currency: US dollars are the last resort.
        Locale.setDefault(new Locale("en"));
        // contains pins only the dollar sign and the amount, not anything around them.
        assertTrue(StoreProduct.getFormattedPrice(null, 3).contains("$3.00"));
    }
}
