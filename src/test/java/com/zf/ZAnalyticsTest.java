/*
 * Launches the game, takes the analytics service from the view's service table, and checks two
 * things in one run. First, an install-referrer broadcast turns into conversion data. Second,
 * logEvent writes a fixed sequence of messages under the Analytics tag, and that sequence depends
 * on the flag argument of each call.
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zaldelix.ctr2.CTR2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ZAnalyticsTest {
    @Test
    public void eventsAreLoggedAndTheInstallReferrerBecomesConversionData() {
        CTR2Activity game = Game.launch();
        try {
            ZAnalytics analytics = (ZAnalytics) Game.service(game, ZView.AnalyticsJNIKey);
            // Before any referrer broadcast has arrived, getConversionData returns null rather
            // than an empty iterator.
            assertNull(analytics.getConversionData());
            game.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                    .putExtra("referrer", "utm_source=ads&utm_campaign=spring&gclid=1&utm_medium"));
            // The broadcast is delivered through the main looper, so the looper must be idled
            // before the conversion data exists.
            shadowOf(Looper.getMainLooper()).idle();
            Map<String, Object> data = new HashMap<>();
            for (Iterator<Map.Entry<String, Object>> it = analytics.getConversionData(); it.hasNext(); ) {
                Map.Entry<String, Object> e = it.next();
                data.put(e.getKey(), e.getValue());
            }
            // Only utm_source and utm_campaign are kept: gclid and utm_medium, which has no value,
            // are both missing from the result.
            assertEquals(Map.of("utm_source", "ads", "utm_campaign", "spring"), data);

            // Clearing the shadow log keeps messages from game startup out of the list compared
            // below.
            ShadowLog.clear();
            // initEnum runs before any logEvent. The last argument of each call below is built
            // from these values; for example, 17 is 16 plus 1.
            analytics.initEnum(1, 2, 4, 8, 16);
            analytics.logEvent("start", 16);
            analytics.logEvent("ecommerce", Map.of("id", "gems", "price", "0.99", "currency", "USD"), 17);
            analytics.logEvent("ecommerce", Map.of("id", "gems"), 16);
            analytics.logEvent("ecommerce", Map.of("id", "gems"), 1); // not for Google: no checks
            List<String> said = new ArrayList<>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) said.add(item.msg);
            // Each ecommerce call logs its name first. When 16 is in the flags, the params are
            // then checked: a complete id, price and currency triple is logged, and a map with
            // only an id gives a warning. Flag 1 alone skips the check.
            assertEquals(List.of("Event fired: start",
                    "Event logged (with params): ecommerce", "Ecommerce event (gems, 0.99, USD)",
                    "Event logged (with params): ecommerce", "Wrong ecommerce event params",
                    "Event logged (with params): ecommerce"), said);
        } finally {
            Game.close(game);
        }
    }
}
