/*
 * Tests for GoogleIapManager against a StandInStore bound to the launched game. The test plays the
 * engine's part: it creates the thread manager, then the billing manager, and calls init,
 * requestProductsData, purchase, acknowledge, consume and queryPurchases. The Engine shadow
 * records each native callback in a list owned by the manager's shadow. settle runs main-looper
 * work and the GL queue it fed, then returns and clears what was heard, so each assertion sees
 * only the callbacks since the previous settle. Whether setup succeeds depends on the Play Store
 * package being installed.
 */
package com.zf3.billing.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.StandInStore;
import com.zaldelix.ctr2.CTR2Activity;
import com.zf.Game;
import com.zf.ServiceLocator;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.threads.AndroidThreadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * With the game's launcher activity running, the test plays the engine's part: it creates the thread
 * manager, then the billing manager, and calls it in the engine's order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleIapManagerTest.Engine.class)
public class GoogleIapManagerTest {
    /** What reaches the engine through GoogleIapManager's natives. */
    @Implements(GoogleIapManager.class)
    public static class Engine {
        /**
         * Per shadow instance rather than static, so each test reaches its manager's list through
         * Shadow.extract.
         */
        final List<String> heard = Collections.synchronizedList(new ArrayList<>());

        @Implementation protected void onSetupFinished(boolean success) { heard.add("setup " + success); }
        @Implementation protected void onProductDetailsReceived(ProductDetails p) { heard.add("product " + p.getProductId()); }
        @Implementation protected void onRequestProductsFailed(String error) { heard.add("products failed"); }
        @Implementation protected void onRequestProductsSucceeded() { heard.add("products"); }
        @Implementation protected void onPurchaseSucceeded(String id, String order, String receipt) { heard.add("bought " + id); }
        @Implementation protected void onPurchaseRestored(String id, String order, String receipt) { heard.add("restored " + id); }
        @Implementation protected void onPurchaseCanceled(String id) { heard.add("canceled " + id); }
        @Implementation protected void onPurchaseFailed(String id, String error) { heard.add("failed " + id + ": " + error); }
        @Implementation protected void onAcknowledgeSucceeded(String id) { heard.add("acknowledged " + id); }
        @Implementation protected void onAcknowledgeFailed(String id, String error) { heard.add("acknowledge failed " + id); }
        @Implementation protected void onConsumeSucceeded(String id) { heard.add("consumed " + id); }
        @Implementation protected void onConsumeFailed(String id, String error) { heard.add("consume failed " + id + ": " + error); }
        @Implementation protected void onRestorePurchasesSucceeded() { heard.add("restored all"); }
        @Implementation protected void onRestorePurchasesFailed(String error) { heard.add("restore failed"); }
        @Implementation protected void onStoreLocaleDetected(String locale) { heard.add("country " + locale); }
        @Implementation protected void onStoreLocaleDetectionFailed(String error) { heard.add("country failed"); }
    }

    private ActivityController<CTR2Activity> controller;
    private CTR2Activity game;
    private StandInStore store;
    private GoogleIapManager iap;
    private List<String> heard;

    @Before
    public void startGame() {
        // A fresh process: the locator takes this launch's context.
        ServiceLocator.getInstance().setGlobalContext(null);
        controller = Game.start(new Intent());
        game = controller.get();
        store = StandInStore.of(game);
        // Created before the billing manager, which delivers its callbacks through the game thread
        // that settle drains.
        new AndroidThreadManager(1);
        iap = new GoogleIapManager();
        heard = ((Engine) Shadow.extract(iap)).heard;
    }

    @After
    public void endGame() {
        // Cleanup comes before the game closes.
        iap.cleanup();
        Game.close(game);
    }

    private void installPlayStore() {
        PackageInfo playStore = new PackageInfo();
        // Setup succeeds only once a package with this name is installed, as the first test shows.
        playStore.packageName = "com.android.vending";
        shadowOf(game.getPackageManager()).installPackage(playStore);
    }

    /** Runs what the store has answered by now, then what that queued on the game thread. */
    private List<String> settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Game.drainGlThread(game);
        List<String> seen = new ArrayList<>(heard);
        // Takes a copy and then clears, so the next settle returns only newer callbacks.
        heard.clear();
        return seen;
    }

    private void connect() {
        installPlayStore();
        iap.init();
        // A successful setup is followed at once by a purchase restore and by store-country
        // detection, here "US".
        assertEquals(List.of("setup true", "restored all", "country US"), settle());
    }

    /** Coins are consumable, levels not, vip is a subscription; the store sells no ghost. */
    private List<String> sell() {
        store.putOnSale("coins", ProductType.INAPP, 990000);
        store.putOnSale("levels", ProductType.INAPP, 1990000);
        store.putOnSale("vip", ProductType.SUBS, 4990000);
        // Ids are grouped as consumable, non-consumable and subscription. "ghost" is not on sale,
        // so it gets no product callback.
        iap.requestProductsData(new String[] {"coins", "ghost"}, new String[] {"levels"}, new String[] {"vip"});
        return settle();
    }

    @Test
    public void connectsOnceThePlayStoreIsThereRetryingWithDoublingDelays() {
        iap.init();
        // Without the Play Store, setup fails at once.
        assertEquals(List.of("setup false"), settle());

        // The first retry comes 1000 ms later and fails again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("setup false"), settle());

        installPlayStore();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        // The next delay has doubled to 2000 ms: at 1999 ms nothing has happened yet.
        assertEquals(List.of(), settle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // At 2000 ms the retry connects.
        assertEquals(List.of("setup true", "restored all", "country US"), settle());
    }

    @Test
    public void productDetailsReachTheEngineForEveryKindAndUnsoldIdsFailToBuy() {
        connect();
        assertEquals(List.of("product coins", "product levels", "product vip", "products"), sell());

        iap.purchase("ghost");
        // Buying an id the store does not sell fails with "ghost: not available".
        assertEquals(List.of("failed ghost: ghost: not available"), settle());
    }

    @Test
    public void productsFailWhileTheStoreIsUnreachableAndAreAskedForAgain() {
        iap.init();
        settle();
        store.putOnSale("coins", ProductType.INAPP, 990000);
        iap.requestProductsData(new String[] {"coins"}, new String[0], new String[0]);
        // The product request fails, and the manager retries setup, which fails again.
        assertEquals(List.of("products failed", "setup false"), settle());

        installPlayStore();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // After a minute of retries with the Play Store installed, setup succeeds and the earlier
        // product request is answered.
        assertTrue(settle().containsAll(List.of("setup true", "product coins", "products")));
    }

    @Test
    public void anUnpaidCheckoutIsCanceledAndAPaidOneIsRefusedByTheSignatureCheck() {
        connect();
        sell();
        iap.purchase("coins");
        // A checkout that is never paid reaches the engine as canceled.
        assertEquals(List.of("canceled coins"), settle());

        store.pay("coins");
        iap.purchase("coins");
        // A paid checkout is reported as failed with "invalid signature".
        assertEquals(List.of("failed coins: invalid signature"), settle());
    }

    @Test
    public void restoreReportsSuccessAndRefusesOwnedPurchasesByTheSignatureCheck() {
        connect();
        sell();
        store.pay("levels");
        iap.purchase("levels");
        settle();

        iap.queryPurchases();
        // During the restore the owned "levels" purchase is refused by the signature check, yet
        // the restore still reports success.
        assertEquals(List.of("failed levels: invalid signature", "restored all"), settle());
    }

    @Test
    public void acknowledgeAndConsumeReportTheirResults() {
        connect();
        sell();
        store.pay("levels");
        iap.purchase("levels");
        store.pay("coins");
        iap.purchase("coins");
        settle();

        iap.acknowledge("levels");
        // Acknowledging succeeds, and is followed by a "levels" failure with "invalid signature".
        assertEquals(List.of("acknowledged levels", "failed levels: invalid signature"), settle());

        iap.consume("coins");
        assertEquals(List.of("consumed coins"), settle());
        iap.consume("coins");
        // Consuming the same purchase twice: the second attempt finds no purchase.
        assertEquals(List.of("consume failed coins: consume: coins: purchase not found"), settle());
    }

    @Test
    public void resumeQueriesPurchasesAgainExceptAfterACheckoutAndDestroyCleansUp() {
        connect();
        sell();
        controller.pause().resume();
        // A plain resume queries purchases again.
        assertEquals(List.of("restored all"), settle());

        iap.purchase("coins");
        settle();
        controller.pause().resume();
        // A resume that follows a checkout does not query.
        assertEquals(List.of(), settle());

        // What ZActivity.onDestroy posts before it ends the process.
        ServiceLocator.getInstance().getEventBus().post(new GameActivityOnDestroyCalled());
        // Destroy unregisters the manager from the event bus.
        assertFalse(ServiceLocator.getInstance().getEventBus().isRegistered(iap));
        // The four-hourly product refresh is dropped with every other pending retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(5));
        // Five hours, past the four-hourly refresh, produce no callback.
        assertEquals(List.of(), settle());
    }
}
