/*
 * Connects the game to Google Play Billing through a BillingClient, queries product details and
 * owned purchases, launches purchase flows, and acknowledges or consumes purchases, reporting the
 * outcomes to native code mostly by posting to the game thread. Store requests go through
 * ensureConnected, which builds or reconnects the client and answers whether it can be used right
 * away. Product and restore queries register each product type in a map with a null value until
 * its async result arrives, and the batch is reported only once no null remains. Failures are
 * retried through one shared delay that doubles from one second up to fifteen minutes and is reset
 * after successes. Activity resume triggers a purchase restore and activity destroy calls cleanup,
 * after which no new connection or retry is started.
 */
package com.zf3.billing.google;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zf.ServiceLocator;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.zf3.core.ZLog;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import threading.GameThreadRunner;

import org.greenrobot.eventbus.Subscribe;

import util.Maps;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoogleIapManager implements BillingClientStateListener, PurchasesUpdatedListener
{
    /**
     * Looked up in the constructor and possibly null; init and ensureConnected both refuse to
     * proceed without it, because almost every native notification is posted through it.
     */
    @NonNull
    private final GameThreadRunner threadManager;

    /**
     * Stays null until the first ensureConnected, which replaces it whenever it is null or in the
     * CLOSED state.
     */
    @Nullable
    private BillingClient billingClient;


    /**
     * Keyed by product type; a null value marks a query still awaiting its result. While the map
     * is non-empty a product request is in flight and any new requestProductsData call is dropped,
     * so every exit path clears it.
     */
    @NonNull
    private final Map<String, BillingResult> productQueryResults;

    /**
     * Consumable IDs from the latest requestProductsData. containsConsumable uses them to let a
     * purchase skip acknowledgement; acknowledge and consume only log a warning based on them.
     */
    @NonNull
    private final Set<String> consumableProductIds;

    /**
     * Filled from the latest successful detail queries and emptied at the start of each product
     * request. purchaseNow and lookupOwnedPurchase fail with "not available" for any ID missing
     * here, so products must be requested before purchase, acknowledge or consume.
     */
    @NonNull
    private final Map<String, ProductDetails> productDetailsById;

    /**
     * The latest product request captured as a runnable, reused both for failure retries and for
     * the periodic refresh posted after success.
     */
    @Nullable
    private Runnable productsRetryTask;


    /**
     * Products whose billing flow was launched and whose outcome has not yet been handled.
     * Insertion order matters: when a failed result names no product, the first inserted entry is
     * the one blamed.
     */
    @NonNull
    private final Set<String> purchasingProductIds;

    /**
     * Set when a billing flow starts; the next activity resume clears it instead of running a
     * restore, so only that one resume is skipped.
     */
    private boolean skipNextResume;


    /**
     * Purchase tokens with an acknowledge call in flight; a second acknowledgeNow for the same
     * token returns silently until onAcknowledgeResponse removes it.
     */
    @NonNull
    private final Set<String> acknowledgingTokens;

    /**
     * Purchase tokens with a consume call in flight, added before consumeAsync and removed in
     * onConsumeResponse.
     */
    @NonNull
    private final Set<String> consumingTokens;


    /**
     * Same null-means-pending scheme as productQueryResults, but for restore queries; a non-empty
     * map means a restore is already running.
     */
    @NonNull
    private final Map<String, BillingResult> restoreQueryResults;


    /**
     * Static, so every instance posts through the same main-looper handler, and cleanup's
     * removeCallbacksAndMessages(null) drops every task queued on it.
     */
    @NonNull
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Delay for the next scheduleRetry: 1, 2, 4, ... 512 seconds, then capped at 900 seconds
     * because 1024 seconds would exceed fifteen minutes.
     */
    private long retryDelayMillis;

    /**
     * Held as one instance so scheduleRetry's removeCallbacks finds an earlier pending reconnect
     * and replaces it rather than queueing a second one.
     */
    @NonNull
    private final Runnable reconnectTask;

    /**
     * Held as one instance for the same de-duplication in scheduleRetry when a restore is retried.
     */
    @NonNull
    private final Runnable queryPurchasesTask;


    /**
     * Set by cleanup and never cleared; afterwards ensureConnected returns false and scheduleRetry
     * does nothing.
     */
    private boolean finalised;


    /**
     * Only builds empty state; no connection is attempted until init.
     */
    public GoogleIapManager()
    {
        threadManager = ServiceLocator.getInstance().getService(GameThreadRunner.class);
        billingClient = null;

        productQueryResults = new HashMap<>();
        consumableProductIds = new HashSet<>();
        productDetailsById = new HashMap<>();
        productsRetryTask = null;

        purchasingProductIds = new LinkedHashSet<>();
        skipNextResume = false;

        acknowledgingTokens = new HashSet<>();
        consumingTokens = new HashSet<>();

        restoreQueryResults = new HashMap<>();

        // Starts at the same one-second value that resetRetryDelay restores.
        retryDelayMillis = 1000;

        reconnectTask = () -> ensureConnected();
        queryPurchasesTask = () ->  queryPurchases();

        finalised = false;
    }

    //
    // Checks connection and calls BillingClient.startConnection().
    // Binds this object to Activity onResume and onDestroyed events, which will execute queryPurchases() and cleanup().
    //

    public void init()
    {
        // Must be called once before any request so the client exists and the activity events are
        // received.
        ZLog.debug(_TAG, "init");

        // Without a thread manager nothing can be posted, so the setup failure goes straight to
        // native code on the calling thread.
        if (threadManager == null)
        {
            ZLog.error(_TAG, "Failed to initialise billing: thread manager is absent.");
            onSetupFinished(false);
            return;
        }

        // Registration comes before connecting so resume and destroy events are delivered from the
        // start.
        ServiceLocator.getInstance().getEventBus().register(this);

        // The return value is ignored here; the outcome arrives later through
        // onBillingSetupFinished.
        ensureConnected();
    }

    @Subscribe
    public void onActivityDestroy(@NonNull GameActivityOnDestroyCalled event)
    {
        ZLog.debug(_TAG, "onActivityDestroy");

        cleanup();
    }

    @Subscribe
    public void onActivityResume(@NonNull GameActivityOnResumeCalled event)
    {
        ZLog.debug(_TAG, "onActivityResume: " + (skipNextResume ? "skip" : "query purchases"));

        // The flag set by purchaseNow is consumed by exactly one resume.
        if (skipNextResume)
        {
            skipNextResume = false;
            return;
        }

        // Starting the restore from a one-second delay keeps its failure retries short after the
        // user returns.
        resetRetryDelay();
        queryPurchases();
    }

    //
    // BillingClientStateListener
    //

    @Override
    public void onBillingSetupFinished(@NonNull final BillingResult billingResult)
    {
        // Only an OK response counts as connected; every other code leads to a reconnect retry.
        final boolean success = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);

        logResult(success, "onBillingSetupFinished:" + describeResponseCode(billingResult) + describeConnectionState(billingClient));

        // Native code hears the setup result on both branches, before any follow-up queries start.
        threadManager.runOnGameThread(() -> notifySetupResult(success));

        if (success)
        {
            //
            // If successful, return reconnect timeout to normal and try querying purchases.
            //

            resetRetryDelay();

            // Once connected, owned purchases are restored right away, so purchases made or
            // pending while disconnected reach native code.
            queryPurchases();

            // Fetches the store country code, which ends up in onStoreLocaleDetected.
            queryBillingConfig();

            logSupportedFeatures();
        }
        else
        {
            //
            // If failed, try to reconnect after some time.
            // Exponential-ish backoff (up to 15 minutes).
            //

            scheduleRetry(reconnectTask);
        }
    }

    /**
     * Reports the drop as a setup failure and schedules a reconnect with the current backoff
     * delay.
     */
    @Override
    public void onBillingServiceDisconnected()
    {
        ZLog.warning(_TAG, "onBillingServiceDisconnected:" + describeConnectionState(billingClient));

        threadManager.runOnGameThread(() -> notifySetupDisconnected());

        scheduleRetry(reconnectTask);
    }

    //
    // PurchasesUpdatedListener
    //

    @Override
    synchronized public void onPurchasesUpdated(@NonNull final BillingResult billingResult, @Nullable final List<Purchase> purchases)
    {
        // ITEM_ALREADY_OWNED with a purchase list also counts as success; onQueryPurchasesResult
        // rewrites OK restore results to that code so they take this path as restores.
        final boolean success = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) && (purchases != null);
        // The count prints "null" when no list was given, which tells it apart from an empty list.
        final StringBuilder _sb = new StringBuilder("onPurchasesUpdated:" + describeResponseCode(billingResult) + "\n\tpurchases count: " + (purchases != null ? purchases.size() : null));

        if (purchases != null)
        {
            for (Purchase purchase: purchases)
            {
                _sb.append("\n\tproducts: [");
                _sb.append(purchase.getProducts().size());
                _sb.append("] ");
                _sb.append(purchase.getProducts());
            }
        }

        logResult(success, _sb.toString());

        if (success)
        {
            ZLog.debug(_TAG, "onPurchasesUpdated: purchase initiated successfully");

            // The response code alone decides between a restore and a new purchase: OK from the
            // purchase flow gives isRestore false, the rewritten ITEM_ALREADY_OWNED gives true.
            processPurchases(purchases, billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
            return;
        }

        // From here on the result is a failure; the affected products come from the purchase list
        // when there is one.
        final List<String> productIds = new ArrayList<>();

        if (purchases != null)
        {
            for (Purchase purchase: purchases)
            {
                productIds.addAll(purchase.getProducts());
            }
        }

        // With no products named and zero or several flows in progress, the result cannot be
        // matched reliably to one product.
        if (productIds.isEmpty() && purchasingProductIds.size() != 1)
        {
            ZLog.warning(_TAG, "onPurchasesUpdated: ambiguous purchase result");
        }

        // Falls back to the earliest launched flow. Example: flows {a, b} in progress and
        // USER_CANCELED with a null list gives a canceled report for a only, while b stays in
        // progress.
        if (productIds.isEmpty() && !purchasingProductIds.isEmpty())
        {
            productIds.add(purchasingProductIds.iterator().next());
        }

        //
        // Remove all productIds.
        //

        purchasingProductIds.removeAll(productIds);

        // For ITEM_ALREADY_OWNED each product is looked up again: if a PURCHASED purchase exists
        // it is processed as a purchase, otherwise the purchase is reported as failed.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
        {
            ZLog.error(_TAG, "onPurchasesUpdated: item already owned " + productIds);

            //
            // Run checks, and if items are not owned, report error.
            //

            for (String productId: productIds)
            {
                // Each loop iteration captures its own productId, so every deferred check reports
                // the right product.
                runIfNotOwned(productId, () -> failOwnedPurchaseLookup(productId));
            }
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            ZLog.debug(_TAG, "onPurchasesUpdated: user canceled purchase " + productIds);

            // A cancel is reported per product, on the game thread.
            notifyCanceledPurchases(productIds);
        }
        else
        {
            ZLog.error(_TAG, "onPurchasesUpdated: purchase failed " + productIds);

            // Any other code reports every collected product as failed with the formatted response
            // code as the message.
            notifyPurchasesFailed(productIds, describeError(billingResult));
        }
    }

    //
    // Initiate the process of purchasing a product.
    // Result will be delivered via native callback.
    //

    public void purchase(@NonNull String productId)
    {
        ZLog.debug(_TAG, "purchase: " + productId);

        // A purchase started by the user resets the backoff, so follow-up retries begin at one
        // second.
        resetRetryDelay();

        // The flow opens only after the ownership lookup; an owned PURCHASED product is processed
        // again instead, and a pending one is reported as failed.
        runIfNotOwned(productId, () -> purchaseNow(productId));
    }

    //
    // Initiate the process of querying past purchases for the authorised user.
    // This includes in-app purchases and, if supported, subscriptions.
    // Result will be delivered via native callback.
    //

    synchronized public void queryPurchases()
    {
        ZLog.debug(_TAG, "queryPurchases:");

        // A restore requested while one is running is dropped, not queued; the running one still
        // reports its result.
        if (!restoreQueryResults.isEmpty())
        {
            ZLog.warning(_TAG, "queryPurchases: is in progress");
            return;
        }

        // When the client is not ready yet the restore fails immediately; a successful connection
        // later runs queryPurchases again from onBillingSetupFinished.
        if (!ensureConnected())
        {
            threadManager.runOnGameThread(() -> restoreConnectionFailed());
            return;
        }

        // Both placeholders are inserted before either async call, so a result or exception from
        // the first call cannot find the map complete with only one type present.
        restoreQueryResults.put(BillingClient.ProductType.INAPP, null);

        // Safe use of billingClient here rests on ensureConnected having just returned true.
        final boolean subsSupported = isSubscriptionsSupported();

        if (subsSupported)
        {
            restoreQueryResults.put(BillingClient.ProductType.SUBS, null);
        }

        try
        {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (result, purchases) -> onInappQueryResult(result, purchases));
        }
        catch (Exception e)
        {
            // The exception becomes a synthetic ERROR result, so the map still fills in and
            // checkRestoreQueriesDone schedules a retry.
            ZLog.exception(_TAG, "Failed to queryPurchasesAsync(inapp).", e);
            onQueryPurchasesResult(BillingClient.ProductType.INAPP, createErrorResult("Failed to queryPurchasesAsync(inapp)."), null);
        }

        if (subsSupported)
        {
            try
            {
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (result, purchases) -> onSubsQueryResult(result, purchases));
            }
            catch (Exception e)
            {
                ZLog.exception(_TAG, "Failed to queryPurchasesAsync(subs).", e);
                // Same conversion for subscriptions, keeping both map entries resolvable.
                onQueryPurchasesResult(BillingClient.ProductType.SUBS, createErrorResult("Failed to queryPurchasesAsync(subs)."), null);
            }
        }
    }

    //
    // Initiate the process of querying data for the given products.
    // Result will be delivered via native callback.
    //

    synchronized public void requestProductsData(@NonNull final String[] skus_inapp_consumable, @NonNull final String[] skus_inapp_nonconsumable, @NonNull final String[] skus_subs)
    {
        // Consumable and non-consumable counts are logged together because both are queried as
        // INAPP.
        ZLog.debug(_TAG, "requestProductsData:"

            + "\n\tinapp: " + (skus_inapp_consumable.length + skus_inapp_nonconsumable.length)
            + "\n\tsubs: " + skus_subs.length
        );

        // A request made while another is outstanding is ignored, including its product arrays.
        if (!productQueryResults.isEmpty())
        {
            ZLog.warning(_TAG, "requestProductsData: already in progress");
            return;
        }

        //
        // Cancel pending retries.
        //

        if (productsRetryTask != null)
        {
            // Removes any pending failure retry or periodic refresh before the stored task is
            // replaced.
            mainHandler.removeCallbacks(productsRetryTask);
        }

        //
        // Remember the request so it can be retried.
        //

        productsRetryTask = () -> requestProductsNow(skus_inapp_consumable, skus_inapp_nonconsumable, skus_subs);

        // Consumables are replaced wholesale, so IDs left out of this request stop counting as
        // consumable.
        consumableProductIds.clear();
        consumableProductIds.addAll(Arrays.asList(skus_inapp_consumable));

        // Until new details arrive, purchases and lookups of every product fail with "not
        // available".
        productDetailsById.clear();

        // Only product types that actually have IDs get a placeholder, so checkProductQueriesDone
        // waits only for queries that are really sent.
        if (skus_inapp_consumable.length > 0 || skus_inapp_nonconsumable.length > 0)
        {
            productQueryResults.put(BillingClient.ProductType.INAPP, null);
        }

        final boolean subsSupported = isSubscriptionsSupported();

        // Subscriptions unsupported by the store get no placeholder, so the batch can complete
        // without them.
        if (skus_subs.length > 0 && subsSupported)
        {
            productQueryResults.put(BillingClient.ProductType.SUBS, null);
        }

        // Empty input, or only subscriptions on a store without them, succeeds at once without
        // scheduling the periodic refresh.
        if (productQueryResults.isEmpty())
        {
            ZLog.debug(_TAG, "No products requested.");

            threadManager.runOnGameThread(() -> onRequestProductsSucceeded());
            return;
        }

        // The placeholders are cleared so the retry is not rejected as "already in progress".
        if (!ensureConnected())
        {
            productQueryResults.clear();

            threadManager.runOnGameThread(() -> notifyProductsDisconnected());

            // The retry replays the same arrays through requestProductsNow.
            scheduleRetry(productsRetryTask);
            return;
        }

        // Consumable and non-consumable IDs go into one INAPP query; only consumableProductIds
        // tells them apart afterwards.
        if (skus_inapp_consumable.length > 0 || skus_inapp_nonconsumable.length > 0)
        {
            final List<QueryProductDetailsParams.Product> params_inapp = new ArrayList<>();

            for (String productId: skus_inapp_consumable)
            {
                params_inapp.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
            }

            for (String productId: skus_inapp_nonconsumable)
            {
                params_inapp.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
            }

            try
            {
                billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(params_inapp).build(), (result, details) -> onInappDetailsResult(result, details));
            }
            catch (Exception e)
            {
                ZLog.exception(_TAG, "Failed to queryProductDetailsAsync(inapp).", e);
                // Converted into an ERROR result so the INAPP placeholder resolves and the whole
                // batch fails and retries.
                onProductDetailsResult(BillingClient.ProductType.INAPP, createErrorResult("Failed to queryProductDetailsAsync(inapp)."), null);
            }
        }

        if (skus_subs.length > 0)
        {
            if (subsSupported)
            {
                final List<QueryProductDetailsParams.Product> params_subs = new ArrayList<>();

                for (String productId: skus_subs)
                {
                    params_subs.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.SUBS).build());
                }

                try
                {
                    billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(params_subs).build(), (result, details) -> onSubsDetailsResult(result, details));
                }
                catch (Exception e)
                {
                    ZLog.exception(_TAG, "Failed to queryProductDetailsAsync(subs).", e);
                    onProductDetailsResult(BillingClient.ProductType.SUBS, createErrorResult("Failed to queryProductDetailsAsync(subs)."), null);
                }
            }
            else
            {
                // Only logged; no SUBS placeholder was added, so the INAPP result alone completes
                // the batch.
                ZLog.warning(_TAG, "subscriptions not supported:" + describeResponseCode(billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)));
            }
        }
    }

    //
    // Initiate the process of acknowledging a purchase for the authorised user.
    // Result will be delivered via native callback.
    //

    synchronized public void acknowledge(@NonNull String productId)
    {
        ZLog.debug(_TAG, "acknowledge: " + productId);

        // Only a warning; the acknowledge still goes ahead.
        if (consumableProductIds.contains(productId))
        {
            ZLog.warning(_TAG, productId + ": acknowledging consumable inapp");
        }

        // The current purchase is found by product ID first; a lookup error is reported as both an
        // acknowledge and a purchase failure and then retried.
        lookupOwnedPurchase(productId, (purchase) -> onAcknowledgeQueryResult(productId, purchase), (error) -> failAcknowledgeRequest(productId, error));
    }

    //
    // Initiate the process of consuming a purchase for the authorised user.
    // Result will be delivered via native callback.
    //

    synchronized public void consume(@NonNull String productId)
    {
        ZLog.debug(_TAG, "consume: " + productId);

        // Only a warning; the consume still goes ahead.
        if (!consumableProductIds.contains(productId))
        {
            ZLog.warning(_TAG, productId + ": attempt to consume non-consumable purchase");
        }

        // A missing purchase or a lookup error is reported as a consume failure and retried by
        // product ID.
        lookupOwnedPurchase(productId, (purchase) -> consumeOrReportMissing(productId, purchase), (error) -> onConsumeQueryFailed(productId, error));
    }

    //
    // Finalise billing.
    // Does the following:
    // - Destroys connection.
    // - Destroys pending callbacks.
    // - Disabled reconnection attempts.
    //

    public void cleanup()
    {
        ZLog.debug(_TAG, "cleanup: disconnecting");

        // Set first, so callbacks arriving during teardown neither reconnect nor schedule new
        // retries.
        finalised = true;

        try
        {
            if (billingClient != null)
            {
                // Ends the connection, leaving the client CLOSED; ensureConnected would replace a
                // CLOSED client, but the finalised flag stops it first.
                billingClient.endConnection();
            }
        }
        catch (Exception e)
        {
            ZLog.exception(_TAG, "Failed to endConnection().", e);
        }

        // After this, resume and destroy events no longer reach this object.
        ServiceLocator.getInstance().getEventBus().unregister(this);

        // Clears reconnects, restores, product refreshes and every other retry still queued on the
        // shared handler.
        mainHandler.removeCallbacksAndMessages(null);
    }

    //
    // Check connection to Google Play Service.
    //
    // If client already exists and is ready, or is connected, return true.
    // Otherwise, (re)create client if needed, start connection process and return false.
    //

    synchronized private boolean ensureConnected()
    {
        ZLog.debug(_TAG, "checkConnection:" + describeConnectionState(billingClient));

        // Once cleanup has run, every caller sees the client as unusable.
        if (finalised)
        {
            ZLog.error(_TAG, "Billing client was finalised.");
            return false;
        }

        if (threadManager == null)
        {
            ZLog.error(_TAG, "Thread manager is absent.");
            return false;
        }

        boolean clientChanged = false;

        // A CLOSED client cannot be restarted, so a new one is built; a DISCONNECTED one is reused
        // and only reconnected below.
        if (billingClient == null || (billingClient.getConnectionState() == BillingClient.ConnectionState.CLOSED))
        {
            final Context context = ServiceLocator.getInstance().getContext();

            if (context == null)
            {
                ZLog.error(_TAG, "Context is absent.");
                return false;
            }

            try
            {
                // The builder turns on pending purchases for one-time products, so PENDING states
                // can arrive, and sets this object as the purchases listener.
                billingClient = BillingClient.newBuilder(context)

                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .enableAutoServiceReconnection()
                    .setListener(this)

                    .build();

                clientChanged = true;
            }
            catch (Exception e)
            {
                ZLog.exception(_TAG, "Failed to BillingClient.build().", e);
                // The failure is fed through the normal setup handler so native code hears about
                // it and a reconnect is scheduled.
                onBillingSetupFinished(createErrorResult("Failed to BillingClient.build()."));

                return false;
            }
        }

        // A client that was just built is never treated as usable, even if it reports ready; it
        // still needs startConnection below.
        if (billingClient.isReady() && !clientChanged)
        {
            ZLog.debug(_TAG, "Billing client is ready.");

            return true;
        }

        // A connected client that is not yet ready is still reported as usable to callers.
        if (billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED)
        {
            ZLog.warning(_TAG, "Billing client connected but not ready.");

            return true;
        }

        // While a connection is already in progress, a second startConnection is avoided and the
        // caller is told to wait.
        if (billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTING)
        {
            ZLog.debug(_TAG, "Billing client already connecting.");
            return false;
        }

        ZLog.debug(_TAG, "Connecting.");

        try
        {
            billingClient.startConnection(this);
        }
        catch (Exception e)
        {
            ZLog.exception(_TAG, "Failed to startConnection().", e);
            // Reported like a failed setup so a reconnect is scheduled.
            onBillingSetupFinished(createErrorResult("Failed to startConnection()."));

            return false;
        }

        // A connection attempt has started but cannot be used yet, so callers treat false as "try
        // later" and the result comes through onBillingSetupFinished.
        return false;
    }

    //
    // Query purchases async completion event observers.
    //

    private void onInappQueryResult(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases)
    {
        // Adapts the INAPP restore callback to the shared result handler.
        onQueryPurchasesResult(BillingClient.ProductType.INAPP, billingResult, purchases);
    }

    private void onSubsQueryResult(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases)
    {
        // Adapts the SUBS restore callback to the shared result handler.
        onQueryPurchasesResult(BillingClient.ProductType.SUBS, billingResult, purchases);
    }

    //
    // Product details query completion event observers.
    //

    private void onInappDetailsResult(BillingResult billingResult, @Nullable QueryProductDetailsResult result)
    {
        // Adapts the INAPP details callback to the shared handler, tagging the type so the right
        // placeholder resolves.
        onProductDetailsResult(BillingClient.ProductType.INAPP, billingResult, result);
    }

    private void onSubsDetailsResult(BillingResult billingResult, @Nullable QueryProductDetailsResult result)
    {
        // Adapts the SUBS details callback to the shared handler.
        onProductDetailsResult(BillingClient.ProductType.SUBS, billingResult, result);
    }

    //
    // Acknowledge completion event observer.
    //

    private void onAcknowledgeResult(final Purchase purchase, BillingResult result)
    {
        // Runs on the billing callback thread and enters the synchronized response handler.
        onAcknowledgeResponse(purchase, result);
    }

    //
    // Consume completion event observer.
    //

    private void onConsumeResult(final Purchase purchase, BillingResult result, String purchaseToken)
    {
        // Passes on the token the store reports, so the response handler can compare it with the
        // requested one.
        onConsumeResponse(purchase, result, purchaseToken);
    }

    //
    // Initiate the process of querying products data for the given products.
    // Result will be delivered via native callbacks.
    //

    private void requestProductsNow(@NonNull final String[] skus_inapp_consumable, @NonNull final String[] skus_inapp_nonconsumable, @NonNull final String[] skus_subs)
    {
        // Used by productsRetryTask; it goes through the same in-progress guard as a direct
        // request.
        requestProductsData(skus_inapp_consumable, skus_inapp_nonconsumable, skus_subs);
    }

    //
    // Initiate the process of purchasing a product.
    // Result will be delivered via native callback.
    //

    private synchronized void purchaseNow(final String productId)
    {
        // A second purchase of a product whose flow is still open is dropped with only a log line;
        // native code gets no callback for it.
        if (purchasingProductIds.contains(productId))
        {
            ZLog.warning(_TAG, productId + ": already purchasing");
            return;
        }

        // Details from a successful product query are required to build the flow parameters.
        final ProductDetails product = productDetailsById.get(productId);

        if (product == null)
        {
            final String error = productId + ": not available";

            ZLog.error(_TAG, error);

            reportPurchaseError(productId, error);
            return;
        }

        if (!ensureConnected())
        {
            reportPurchaseError(productId, "Connection to store failed.");
            return;
        }

        // Recorded before the flow launches, so onPurchasesUpdated can match results that carry no
        // purchase list.
        purchasingProductIds.add(productId);
        skipNextResume = true;

        // launchBillingFlow is given the activity, so it is run on the UI thread.
        threadManager.runOnUIThread(() -> launchBillingFlow(product, productId));
    }

    //
    // Initiate acknowledge operation for a possibly owned purchase.
    //

    private void onAcknowledgeQueryResult(final String productId, @Nullable Purchase purchase)
    {
        // A null purchase means the lookup succeeded but the product is not owned; this is
        // reported as a failure and retried.
        if (purchase == null)
        {
            final String error = "acknowledge: " + productId + ": purchase not found";

            ZLog.error(_TAG, error);

            failAcknowledge(productId, error);
            return;
        }

        acknowledgeNow(purchase);
    }

    //
    // Initiate consume operation for a possibly owned purchase.
    //

    private void consumeOrReportMissing(final String productId, @Nullable Purchase purchase)
    {
        // Not owned means nothing to consume; the failure is reported and the consume retried by
        // product ID.
        if (purchase == null)
        {
            final String error = "consume: " + productId + ": purchase not found";

            ZLog.error(_TAG, error);

            failConsumeRequest(productId, error);
            return;
        }
        // Resolves to the Purchase overload, not the productId one.
        consume(purchase);
    }

    //
    // Runs the callback only if the product is not already owned.
    //

    private void runIfNotOwned(final String productId, final Runnable callback)
    {
        // A lookup error, such as a missing product detail or no connection, is reported as a
        // purchase failure and the callback is skipped.
        lookupOwnedPurchase(productId, (purchase) -> handleExistingPurchase(productId, callback, purchase), (error) -> onPurchaseCheckFailed(productId, error));
    }

    //
    // Initiate acknowledge operation.
    //

    synchronized private void acknowledgeNow(final Purchase purchase)
    {
        ZLog.debug(_TAG, "acknowledge: " + purchase.getProducts());

        // Only PURCHASED purchases can be acknowledged; any other state is reported as failed and
        // the acknowledge is retried later.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
        {
            final String error = purchase.getProducts() + ": purchase not confirmed";

            ZLog.error(_TAG, error);

            failPurchase(purchase, error);
            return;
        }

        // An already acknowledged purchase follows the same completion path as a successful
        // acknowledge.
        if (purchase.isAcknowledged())
        {
            ZLog.warning(_TAG, "already acknowledged: " + purchase.getPurchaseToken());

            finishAcknowledge(purchase);
            return;
        }

        // A duplicate request while one is in flight returns with no callback; the in-flight one
        // reports the result.
        if (acknowledgingTokens.contains(purchase.getPurchaseToken()))
        {
            ZLog.warning(_TAG, "already acknowledging: " + purchase.getPurchaseToken());
            return;
        }

        if (!ensureConnected())
        {
            failPurchase(purchase, "Connection to store failed.");
            return;
        }

        // The token is added before the async call and removed in onAcknowledgeResponse, which
        // also runs on the exception path.
        acknowledgingTokens.add(purchase.getPurchaseToken());

        final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

        try
        {
            billingClient.acknowledgePurchase(params, (result) -> onAcknowledgeResult(purchase, result));
        }
        catch (Exception e)
        {
            ZLog.exception(_TAG, "Failed to acknowledgePurchase().", e);

            // The exception is routed through the normal response handler, so the token is
            // released and a retry is scheduled.
            onAcknowledgeResponse(purchase, createErrorResult("Failed to acknowledgePurchase()."));
        }
    }

    //
    // Initiate consume operation.
    //

    synchronized public void consume(@NonNull final Purchase purchase)
    {
        ZLog.debug(_TAG, "consume: " + purchase.getProducts());

        // Only PURCHASED purchases are consumed; any other state is reported as a failure and
        // retried with the same Purchase object.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
        {
            final String error = purchase.getProducts() + ": purchase not confirmed";

            ZLog.error(_TAG, error);

            handleConsumeFailure(purchase, error);
            return;
        }

        // A duplicate consume of an in-flight token is dropped silently.
        if (consumingTokens.contains(purchase.getPurchaseToken()))
        {
            ZLog.warning(_TAG, "already consuming: " + purchase.getPurchaseToken());
            return;
        }

        if (!ensureConnected())
        {
            handleConsumeFailure(purchase, "Connection to store failed.");
            return;
        }

        // Added before consumeAsync; onConsumeResponse removes the requested token whether the
        // call succeeds or fails.
        consumingTokens.add(purchase.getPurchaseToken());

        final ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

        try
        {
            billingClient.consumeAsync(params, (result, token) -> onConsumeResult(purchase, result, token));
        }
        catch (Exception e)
        {
            ZLog.exception(_TAG, "Failed to consumeAsync().", e);

            // The requested token is passed as the responded one, so no mismatch is logged for
            // this synthetic error.
            onConsumeResponse(purchase, createErrorResult("Failed to consumeAsync()."), purchase.getPurchaseToken());
        }
    }

    //
    // Initiate query billing config operation.
    //

    private void queryBillingConfig()
    {
        // The country code or error comes back through onBillingConfigResponse.
        billingClient.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), (billingResult, billingConfig) -> onBillingConfigResponse(billingResult, billingConfig));
    }

    //
    // Check if the current store supports the subscriptions feature.
    //

    private boolean isSubscriptionsSupported()
    {
        // Needs a non-null billingClient; supported means the feature check returns OK.
        return billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    //
    // strings
    //

    @NonNull
    private static String describeConnectionState(@Nullable final BillingClient client)
    {
        // A missing client still yields a readable log line.
        if (client == null)
        {
            return "\n\tconnection state:" + null;
        }

        final String prefix = "\n\tconnection state: [" + client.getConnectionState() + "] ";

        // The numeric state is printed next to its name, so unknown values still show their
        // number.
        switch (client.getConnectionState())
        {
            case BillingClient.ConnectionState.DISCONNECTED:
            {
                return prefix + "DISCONNECTED";
            }
            case BillingClient.ConnectionState.CONNECTING:
            {
                return prefix + "CONNECTING";
            }
            case BillingClient.ConnectionState.CONNECTED:
            {
                return prefix + "CONNECTED";
            }
            case BillingClient.ConnectionState.CLOSED:
            {
                return prefix + "CLOSED";
            }
            default:
            {
                return prefix + "UNKNOWN";
            }
        }
    }

    @NonNull
    private static String describeResponseCode(final BillingResult result)
    {
        // Every description starts with the raw numeric code, so codes outside the switch still
        // show their number.
        final String prefix = "\n\tresponse code: [" + result.getResponseCode() + "] ";

        String text;

        switch (result.getResponseCode())
        {
            case BillingClient.BillingResponseCode.OK:
            {
                text = prefix + "OK";
                break;
            }
            case BillingClient.BillingResponseCode.ERROR:
            {
                text = prefix + "ERROR";
                break;
            }
            case BillingClient.BillingResponseCode.USER_CANCELED:
            {
                text = prefix + "USER_CANCELED";
                break;
            }
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            {
                text = prefix + "ITEM_ALREADY_OWNED";
                break;
            }
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            {
                text = prefix + "ITEM_NOT_OWNED";
                break;
            }
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            {
                text = prefix + "SERVICE_DISCONNECTED";
                break;
            }
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            {
                text = prefix + "SERVICE_UNAVAILABLE";
                break;
            }
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            {
                text = prefix + "BILLING_UNAVAILABLE";
                break;
            }
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            {
                text = prefix + "ITEM_UNAVAILABLE";
                break;
            }
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            {
                text = prefix + "DEVELOPER_ERROR";
                break;
            }
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            {
                text = prefix + "FEATURE_NOT_SUPPORTED";
                break;
            }
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
            {
                text = prefix + "NETWORK_ERROR";
                break;
            }
            default:
            {
                text = prefix + "UNKNOWN";
                break;
            }
        }

        // The store's debug message is appended only when non-empty.
        if (!result.getDebugMessage().isEmpty())
        {
            text += "\n\tmessage: " + result.getDebugMessage();
        }

        return text;
    }

    @NonNull
    private static String describeError(final BillingResult result)
    {
        // Produces "Error" followed by the response-code block; this is the text native code
        // receives as the error message.
        return "Error" + describeResponseCode(result);
    }

    private static void logResult(boolean success, String text)
    {
        // Picks the log level from the success flag alone; the text is logged unchanged.
        if (success)
        {
            ZLog.debug(_TAG, text);
        }
        else
        {
            ZLog.error(_TAG, text);
        }
    }

    //
    // create result
    //

    @NonNull
    private BillingResult createErrorResult(final String message)
    {
        // Wraps a local exception as an ERROR result so it can go through the same handlers as
        // store responses.
        return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).setDebugMessage(message).build();
    }

    //
    // Other Android callbacks and inner logic.
    // Trigger native callbacks.
    //

    private void onBillingConfigResponse(@NonNull final BillingResult result, @Nullable final BillingConfig value)
    {
        // A missing config counts as a failure even when the code is OK; the error text then
        // describes only the code.
        if (result.getResponseCode() !=  BillingClient.BillingResponseCode.OK || value == null)
        {
            final String error = describeError(result);

            ZLog.error(_TAG, error);

            threadManager.runOnGameThread(() -> notifyStoreLocaleFailed(error));

            // Each retry builds a new lambda, so it starts a new query rather than replacing an
            // earlier pending one.
            scheduleRetry(() -> queryBillingConfig());
            return;
        }

        // Captured into a final local so the posted lambda carries it to the game thread.
        final String country = value.getCountryCode(); // The reported country code.

        threadManager.runOnGameThread(() -> notifyStoreLocale(country));
    }

    synchronized private void onAcknowledgeResponse(final Purchase purchase, BillingResult result)
    {
        final boolean success = (result.getResponseCode() == BillingClient.BillingResponseCode.OK);

        logResult(success, "onAcknowledgePurchaseResponse:" + describeResponseCode(result) + "\n\ttoken: " + purchase.getPurchaseToken() + "\n\tproducts: " + purchase.getProducts());

        // The token is released before success or failure handling, so a scheduled retry can add
        // it again.
        acknowledgingTokens.remove(purchase.getPurchaseToken());

        if (success)
        {
            // A successful acknowledge continues into finishAcknowledge, which reports it and
            // re-checks ownership.
            finishAcknowledge(purchase);
        }
        else
        {
            final String error = describeError(result);

            // Reports both an acknowledge failure and a purchase failure, then schedules an
            // acknowledge retry.
            failPurchase(purchase, error);
        }
    }

    synchronized private void onProductDetailsResult(String type, BillingResult result, @Nullable QueryProductDetailsResult details)
    {
        // A missing details object counts as failure even with an OK code, so neither list is read
        // then.
        final boolean success = (result.getResponseCode() == BillingClient.BillingResponseCode.OK && details != null);

        logResult(success, "onProductDetailsResponse: " + type + describeResponseCode(result)+ "\n\t" + type + ": " + (success ? details.getProductDetailsList().size() : null) + "\n\tunfetched: " + (success ? details.getUnfetchedProductList().size() : null));

        if (success)
        {
            for (final ProductDetails product: details.getProductDetailsList())
            {
                ZLog.debug(_TAG, product.toString());

                // Keyed by product ID; a product returned by both queries keeps the later
                // response.
                productDetailsById.put(product.getProductId(), product);

                // Unlike most notifications, this native call runs directly on the callback
                // thread, not posted to the game thread.
                onProductDetailsReceived(product);
            }

            // Unfetched products are only logged; they stay absent from productDetailsById, so
            // buying them fails with "not available".
            for (final UnfetchedProduct product: details.getUnfetchedProductList())
            {
                ZLog.warning(_TAG, "unfetched: " + product.toString());
            }
        }

        // The original result is stored even on failure, so the placeholder resolves and the batch
        // can finish.
        productQueryResults.put(type, result);

        checkProductQueriesDone();
    }

    synchronized private void onConsumeResponse(final Purchase purchase, BillingResult result, String purchaseToken)
    {
        final boolean success = (result.getResponseCode() == BillingClient.BillingResponseCode.OK);

        logResult(success, "onConsumeResponse:" + describeResponseCode(result) + "\n\ttoken: " + purchase.getPurchaseToken() + "\n\tproducts: " + purchase.getProducts());

        // A token mismatch is only logged; the requested token is the one removed and reported.
        if (!purchase.getPurchaseToken().equals(purchaseToken))
        {
            ZLog.logMessage("Inconsistent consume purchase token:" + "\n\trequested:" + purchase.getPurchaseToken() + "\n\tresponded:" + purchaseToken);
        }

        // Removed before reporting, so a scheduled retry is not blocked by the in-flight check.
        consumingTokens.remove(purchase.getPurchaseToken());

        if (success)
        {
            handleConsumeSuccess(purchase);
        }
        else
        {
            final String error = describeError(result);

            handleConsumeFailure(purchase, error);
        }
    }

    /**
     * The restore results go through onPurchasesUpdated, so restored and new purchases are
     * processed by the same code.
     */
    synchronized private void onQueryPurchasesResult(String type, @NonNull BillingResult result, @Nullable List<Purchase> purchases)
    {
        final boolean success = (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null);

        logResult(success, "onQueryPurchasesResponse: " + type + describeResponseCode(result) + "\n\t" + type + ": " + (purchases != null ? purchases.size() : null));

        // A copy is built rather than changing the store's result, because the unmodified result
        // is stored below.
        final BillingResult.Builder resultModified = BillingResult.newBuilder();

        resultModified.setResponseCode(result.getResponseCode()).setDebugMessage(result.getDebugMessage());

        // Example: OK with two purchases becomes ITEM_ALREADY_OWNED, so onPurchasesUpdated treats
        // it as success with isRestore true; failure codes pass through unchanged.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            resultModified.setResponseCode(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
        }

        // Purchases are handled before this type's placeholder resolves, so the restore completion
        // is reported only after processing has started.
        onPurchasesUpdated(resultModified.build(), purchases);

        // The original OK result is stored so checkRestoreQueriesDone sees success, not
        // ITEM_ALREADY_OWNED.
        restoreQueryResults.put(type, result);

        checkRestoreQueriesDone();
    }

    //
    // Purchases processing dependencies.
    //

    synchronized private void processPurchases(@Nullable List<Purchase> purchases, boolean isRestore)
    {
        // Needs a non-null list; onPurchasesUpdated only calls this when its list is non-null, and
        // the other callers pass one-element lists.
        for (Purchase purchase: purchases)
        {
            ZLog.debug(_TAG, purchase.toString());

            // A pending purchase ends the open flow and is reported as canceled, because it cannot
            // be granted yet.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
            {
                ZLog.debug(_TAG, "processPurchases: pending " + purchase.getProducts());

                final List<String> productIds = new ArrayList<>();

                for (String productId: purchase.getProducts())
                {
                    // The check inside the loop removes each product at most once. Example:
                    // quantity 3 of "gem" in progress gives one cancel, since later iterations
                    // find it already removed.
                    for (int i = 0; i < purchase.getQuantity(); ++i)
                    {
                        if (purchasingProductIds.contains(productId))
                        {
                            purchasingProductIds.remove(productId);
                            productIds.add(productId);
                        }
                    }
                }

                notifyCanceledPurchases(productIds);
                continue;
            }

            // Any other state is skipped silently and leaves its product in the in-progress set.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
            {
                ZLog.debug(_TAG, "processPurchases: not purchased " + purchase.getProducts());

                continue;
            }

            // The flow is marked finished before the signature check, so a rejected purchase can
            // still be bought again.
            purchasingProductIds.removeAll(purchase.getProducts());

            if (!hasValidSignature(purchase))
            {
                ZLog.error(_TAG, "processPurchases: invalid signature " + purchase.getProducts());

                // Reported as a purchase failure for each product and each unit of quantity, on
                // the game thread.
                notifyPurchaseFailedForPurchase(purchase, "invalid signature");
                continue;
            }

            // Restored and new purchases differ only in which native callback is finally used.
            if (isRestore)
            {
                handleRestoredPurchase(purchase);
            }
            else
            {
                handleNewPurchase(purchase);
            }
        }
    }

    private boolean containsConsumable(Purchase purchase)
    {
        // Scans products in order. Example: [consumable, other] logs an error and returns false at
        // the second item; [other, consumable] returns true, because the check only fires when a
        // non-consumable follows a consumable.
        boolean containsConsumable = false;

        for (final String productId: purchase.getProducts())
        {
            if (consumableProductIds.contains(productId))
            {
                containsConsumable = true;
            }
            else if (containsConsumable)
            {
                ZLog.error(_TAG, "Purchase cannot contain a mixture of consumableand non-consumable items: " + purchase.getProducts());

                return false;
            }
        }

        return containsConsumable;
    }

    private boolean hasValidSignature(final Purchase purchase)
    {
        // Checks the raw purchase JSON against its signature through SignatureVerifier; false
        // leads to an "invalid signature" failure.
        return SignatureVerifier.verify(purchase.getOriginalJson(), purchase.getSignature());
    }

    //
    // Checks results of all initiated product query operations.
    // Triggers completion native callback.
    //

    synchronized private void checkProductQueriesDone()
    {
        // Any null value means a query is still outstanding, so completion waits for it.
        if (productQueryResults.containsValue(null))
        {
            return;
        }

        // The first non-OK result fails the whole batch; the map is cleared so the retry is not
        // blocked.
        for (BillingResult result: productQueryResults.values())
        {
            if (result.getResponseCode() !=  BillingClient.BillingResponseCode.OK)
            {
                productQueryResults.clear();

                threadManager.runOnGameThread(() -> notifyProductsFailed(result));

                // The retry replays the stored request with the current backoff delay.
                scheduleRetry(productsRetryTask);
                return;
            }
        }

        // Cleared before the success notification, so a request arriving next is accepted.
        productQueryResults.clear();

        threadManager.runOnGameThread(() -> onRequestProductsSucceeded());

        // A successful batch resets the shared backoff, which also shortens any other retries
        // scheduled after it.
        resetRetryDelay();

        if (productsRetryTask != null)
        {
            // Schedule periodic product data updates as long as the data retrieval succeeds.

            mainHandler.removeCallbacks(productsRetryTask);
            // 4 × 60 × 60 × 1000 = 14,400,000 ms, four hours; the refresh replays the same arrays
            // and re-arms itself after each success.
            mainHandler.postDelayed(productsRetryTask, 4 * 60 * 60 * 1000L);
        }
    }

    //
    // Checks results of all initiated restore operations.
    //

    synchronized private void checkRestoreQueriesDone()
    {
        // Waits until INAPP and, if queried, SUBS have both answered.
        if (restoreQueryResults.containsValue(null))
        {
            return;
        }

        for (final BillingResult result: restoreQueryResults.values())
        {
            // Either type failing fails the whole restore; purchases from a successful type have
            // already been handed to processPurchases.
            if (result.getResponseCode() !=  BillingClient.BillingResponseCode.OK)
            {
                restoreQueryResults.clear();

                threadManager.runOnGameThread(() -> notifyRestoreFailed(result));

                // Retries through the shared queryPurchasesTask instance, so repeated failures
                // keep only one restore retry queued.
                scheduleRetry(queryPurchasesTask);
                return;
            }
        }

        restoreQueryResults.clear();

        // Success does not reset the backoff delay here; handleRestoredPurchase does that for each
        // granted purchase.
        threadManager.runOnGameThread(() -> onRestorePurchasesSucceeded());
    }

    //
    // Checks result of product lookup operation: processes an owned purchase,
    // reports a pending one, or runs the callback otherwise.
    //

    private void handleExistingPurchase(final String productId, final Runnable callback, @Nullable Purchase purchase)
    {
        if (purchase != null)
        {
            // Only PURCHASED and PENDING stop the callback; a null purchase or any other state
            // lets it run.
            switch (purchase.getPurchaseState())
            {
                case Purchase.PurchaseState.PURCHASED:
                {
                    ZLog.warning(_TAG, productId + ": already purchased");
                    // An owned product is processed as a new purchase, so native code gets a
                    // success or acknowledge instead of a second billing flow.
                    processPurchases(Collections.singletonList(purchase), false);
                    return;
                }
                case Purchase.PurchaseState.PENDING:
                {
                    ZLog.warning(_TAG, productId + ": pending user action");

                    // A pending purchase blocks a new flow and is reported as failed for each unit
                    // of its quantity.
                    notifyPurchaseFailedForPurchase(purchase, "purchase is pending user action");
                    return;
                }
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                default:
                {
                    ZLog.warning(_TAG, productId + ": state is unspecified");
                    break;
                }
            }
        }

        // Reached when the product is not owned or its state is unspecified.
        callback.run();
    }

    private void onPurchaseCheckFailed(final String productId, final String error)
    {
        // Sends a single failure for the product, posted to the game thread.
        reportPurchaseError(productId, error);
    }

    //
    // Launches the purchase flow for a product.
    //

    private void launchBillingFlow(ProductDetails product, final String productId)
    {
        // Runs on the UI thread, posted by purchaseNow.
        final List<BillingFlowParams.ProductDetailsParams> productDetails = new ArrayList<>();
        final BillingFlowParams.ProductDetailsParams.Builder productBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();

        productBuilder.setProductDetails(product);

        // Subscriptions get the offer token chosen by getBaseOffer; INAPP products are launched
        // without one.
        if (product.getProductType().equals(BillingClient.ProductType.SUBS))
        {
            final ProductDetails.SubscriptionOfferDetails offer = getBaseOffer(product);

            if (offer != null)
            {
                productBuilder.setOfferToken(offer.getOfferToken());
            }
        }

        productDetails.add(productBuilder.build());

        final BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetails).build();

        BillingResult result;

        try
        {
            // The activity comes from the service locator at launch time.
            result = billingClient.launchBillingFlow(ServiceLocator.getInstance().getActivity(), params);
        }
        catch (Exception e)
        {
            ZLog.exception(_TAG, "Failed to launchBillingFlow().", e);

            result = createErrorResult("Failed to launchBillingFlow().");
        }

        // Only a failure to open the flow is handled here; the result of an opened flow arrives in
        // onPurchasesUpdated.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            ZLog.error(_TAG, "purchase failed:" + "\n\tproduct:" + productId + describeResponseCode(result));

            // Ends the in-progress entry so the product can be bought again.
            purchasingProductIds.remove(productId);

            reportPurchaseError(productId, describeError(result));
        }
    }

    //
    // Reports a restored purchase, or acknowledges it first if needed.
    //

    private void handleRestoredPurchase(Purchase purchase)
    {
        // Consumables and already acknowledged purchases go straight to native code; others are
        // acknowledged first, and finishAcknowledge then re-processes them as new purchases, so
        // they end in onPurchaseSucceeded rather than onPurchaseRestored.
        if (containsConsumable(purchase) || purchase.isAcknowledged())
        {
            threadManager.runOnGameThread(() -> notifyRestored(purchase));
        }
        else
        {
            acknowledgeNow(purchase);
        }

        // Any processed restore resets the backoff delay.
        resetRetryDelay();
    }

    //
    // Reports a new purchase, or acknowledges it first if needed.
    //

    private void handleNewPurchase(Purchase purchase)
    {
        // A new non-consumable is acknowledged before success is reported; once the re-queried
        // purchase reads as acknowledged, this branch reports it.
        if (containsConsumable(purchase) || purchase.isAcknowledged())
        {
            threadManager.runOnGameThread(() -> notifyPurchaseSucceeded(purchase));
        }
        else
        {
            acknowledgeNow(purchase);
        }

        // Successful handling resets the shared backoff delay.
        resetRetryDelay();
    }

    //
    // Checks result of product lookup operation and issues an error if no purchase is found.
    //

    private void handlePurchaseLookup(final Purchase requested, @Nullable Purchase found)
    {
        // The store no longer lists the purchase after acknowledging it, so it is reported as a
        // failure rather than granted.
        if (found == null)
        {
            final String error = "purchase not found: " + requested.getProducts();

            ZLog.error(_TAG, error);

            notifyPurchaseFailedForPurchase(requested, error);
            return;
        }

        // The freshly queried purchase, not the acknowledged copy, is processed, so its current
        // acknowledged flag decides the next step.
        processPurchases(Collections.singletonList(found), false);
    }

    //
    // Reports a consume failure for the purchase and schedules a retry.
    //

    private void handleConsumeFailure(final Purchase purchase, final String error)
    {
        // Reports a failure for each product and each unit of quantity.
        threadManager.runOnGameThread(() -> notifyConsumeFailedForPurchase(purchase, error));

        // Retries with the same Purchase object; each call makes a new lambda, so repeated
        // failures can queue several retries.
        scheduleRetry(() -> retryConsumePurchase(purchase));
    }

    //
    // Failure handling.
    //

    private void failOwnedPurchaseLookup(final String productId)
    {
        // Used when ITEM_ALREADY_OWNED was reported but no owned purchase matches the product.
        reportPurchaseError(productId, productId + ": owned purchase was not found");

    }

    private void reportPurchaseError(final String productId, final String message)
    {
        // The single place where per-product purchase failures are posted to the game thread.
        threadManager.runOnGameThread(() -> notifyProductPurchaseFailed(productId, message));
    }

    private void failAcknowledgeRequest(final String productId, final String message)
    {
        failAcknowledge(productId, message);
    }

    // Reports acknowledge and purchase failure for the product and schedules an acknowledge retry.
    private void failAcknowledge(final String productId, final String message)
    {
        // Native code gets both an acknowledge failure and a purchase failure for the product.
        threadManager.runOnGameThread(() -> notifyAcknowledgeFailed(productId, message));

        reportPurchaseError(productId, message);

        // The retry looks the product up again, so a purchase that appeared in the meantime is
        // picked up.
        scheduleRetry(() -> acknowledgeRetry(productId));
    }

    // Reports acknowledge and purchase failure for the purchase and schedules an acknowledge retry.
    private void failPurchase(final Purchase purchase, final String error)
    {
        // Sends one acknowledge failure per product and per unit of quantity.
        threadManager.runOnGameThread(() -> notifyAcknowledgeFailedForPurchase(purchase, error));

        // This call posts to the game thread on its own.
        notifyPurchaseFailedForPurchase(purchase, error);

        // Retries with the same Purchase object, without a new lookup.
        scheduleRetry(() -> retryAcknowledge(purchase));
    }

    private void failConsumeRequest(final String productId, final String message)
    {
        // Only a consume failure is reported; unlike acknowledge, no purchase failure is sent.
        threadManager.runOnGameThread(() -> notifyConsumeFailed(productId, message));

        // The retry looks the product up again before consuming.
        scheduleRetry(() -> retryConsumeById(productId));
    }

    private void onConsumeQueryFailed(final String productId, final String message)
    {
        // Lookup errors and missing purchases share the same failure path.
        failConsumeRequest(productId, message);
    }

    private void restoreConnectionFailed()
    {
        // Already runs on the game thread, posted by queryPurchases.
        onRestorePurchasesFailed("Connection to store failed.");

    }

    //
    // Retry logic.
    //

    private void retryAcknowledge(final Purchase purchase)
    {
        // Goes through every acknowledgeNow check again, including the in-flight token guard.
        acknowledgeNow(purchase);
    }

    private void acknowledgeRetry(final String productId)
    {
        // Starts again from a fresh ownership lookup.
        acknowledge(productId);
    }

    private void retryConsumePurchase(final Purchase purchase)
    {
        // Goes through the consume state and in-flight checks again.
        consume(purchase);
    }

    private void retryConsumeById(final String productId)
    {
        // Starts again from a fresh ownership lookup.
        consume(productId);
    }

    private synchronized void resetRetryDelay()
    {
        // Back to one second, so the next failure retries soon.
        retryDelayMillis = 1000;
    }

    private synchronized void scheduleRetry(final Runnable retry)
    {
        // After cleanup no retry is queued.
        if (finalised)
        {
            return;
        }

        ZLog.debug(_TAG, "Will retry in " + (retryDelayMillis / 1000) + " seconds.");

        // removeCallbacks matches the Runnable instance, so only retries held in fields are
        // de-duplicated; lambdas made per call queue alongside earlier ones.
        mainHandler.removeCallbacks(retry);
        mainHandler.postDelayed(retry, retryDelayMillis);

        // Example: 1000 ms is posted and the delay becomes 2000; from 512,000 ms it would be
        // 1,024,000 but is capped at 900,000.
        retryDelayMillis = Math.min(retryDelayMillis * 2, 15 * 60 * 1000L);
    }

    //
    // Finish processing operations after Google Play Service reponses.
    //

    private void finishAcknowledge(final Purchase purchase)
    {
        // Native code hears about the acknowledge before the purchase is re-checked and granted.
        threadManager.runOnGameThread(() -> notifyAcknowledgeSucceeded(purchase));

        //
        // Sanity check that purchase is correctly found.
        //

        final String productId = purchase.getProducts().iterator().next();

        // Looks up the first product of the purchase; a match is processed as a new purchase, no
        // match or a lookup error is reported as a purchase failure.
        lookupOwnedPurchase(productId, (found) -> handlePurchaseLookup(purchase, found), (error) -> notifyRejectedPurchase(purchase, error));

        // Resets the backoff as soon as the acknowledge has completed.
        resetRetryDelay();
    }

    private void notifyRejectedPurchase(final Purchase purchase, final String error)
    {
        // Lookup errors after an acknowledge are reported as a purchase failure with no retry.
        notifyPurchaseFailedForPurchase(purchase, error);
    }

    private void handleConsumeSuccess(final Purchase purchase)
    {
        // Reports success for each product and each unit of quantity.
        threadManager.runOnGameThread(() -> notifyConsumeSucceeded(purchase));

        resetRetryDelay();
    }

    //
    // Owned purchase lookup.
    //

    private interface PurchaseFoundCallback
    {
        /**
         * Gets the first owned purchase containing the product, or null when none matches.
         */
        void onPurchaseFound(Purchase purchase);
    }

    private interface LookupErrorCallback
    {
        /**
         * Gets the text of a failure that happened before any purchase list could be checked.
         */
        void onLookupError(final String message);
    }

    //
    // Owned purchase lookup implementation: query the purchases of the product's type and invoke the callback
    // with the first purchase containing the given product ID, or with null if there is none.
    //

    private void lookupOwnedPurchase(final String productId, final PurchaseFoundCallback foundCallback, final LookupErrorCallback errorCallback)
    {
        // The product type for the query comes from cached details, so unknown products fail
        // before any store call.
        final ProductDetails product = productDetailsById.get(productId);

        if (product == null)
        {
            final String error = productId + ": not available";

            ZLog.error(_TAG, error);

            errorCallback.onLookupError(error);
            return;
        }

        // Fails immediately while connecting; the caller's error path schedules the retry.
        if (!ensureConnected())
        {
            errorCallback.onLookupError("Connection to store failed.");
            return;
        }

        try
        {
            // Queries all owned purchases of the product's type, then filters them locally.
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(product.getProductType()).build(), (billingResult, purchases) -> {

                // Only OK counts here; unlike restores, no ITEM_ALREADY_OWNED rewrite applies.
                final boolean success = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);

                logResult(success, "onQueryPurchasesResponse: " + productId + describeResponseCode(billingResult) + "\n\t" + product.getProductType() + ": " + purchases.size());

                if (!success)
                {
                    errorCallback.onLookupError(describeError(billingResult));
                    return;
                }

                for (Purchase purchase: purchases)
                {
                    // Matches a purchase that contains the product among several. Example: a
                    // purchase of [a, b] is found when looking up b.
                    if (purchase.getProducts().contains(productId))
                    {
                        foundCallback.onPurchaseFound(purchase);
                        return;
                    }
                }

                //
                // Purchase is not found.
                //

                foundCallback.onPurchaseFound(null);
            });
        }
        catch (Exception e)
        {
            // A thrown call is reported through the error callback, just like a failed response.
            final String message = "Failed to queryPurchasesAsync(" + productId + ").";

            ZLog.exception(_TAG, message, e);
            errorCallback.onLookupError(message);
        }
    }

    //
    // Finding product details based on product model.
    //

    @Nullable
    public static ProductDetails.SubscriptionOfferDetails getBaseOffer(@NonNull final ProductDetails product)
    {
        // INAPP products have no offers, so they give null.
        if (!product.getProductType().equals(BillingClient.ProductType.SUBS))
        {
            return null;
        }

        final List<ProductDetails.SubscriptionOfferDetails> detailsList = product.getSubscriptionOfferDetails();

        // No offer list also gives null, and launchBillingFlow then sets no offer token.
        if (detailsList == null)
        {
            return null;
        }

        ProductDetails.SubscriptionOfferDetails details = null;
        // The running value starts at the lowest long, so the first phase always matches.
        long minPrice = Long.MIN_VALUE;

        for (ProductDetails.SubscriptionOfferDetails offer: detailsList)
        {
            final List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();

            for (ProductDetails.PricingPhase phase: phases)
            {
                // Keeps the offer of each phase whose price is at least the highest so far.
                // Example: offers X [0, 4990000] and Y [1990000] give X, since Y's phase is below
                // 4990000; a later equal price wins ties.
                if (minPrice <= phase.getPriceAmountMicros())
                {
                    minPrice = phase.getPriceAmountMicros();

                    details = offer;
                }
            }
        }

        // Null when no offer has any pricing phase.
        return details;
    }

    @Nullable
    public static ProductDetails.PricingPhase getBasePricingPhase(@NonNull final ProductDetails product)
    {
        // Same selection as getBaseOffer, returning the chosen phase instead of its offer.
        if (!product.getProductType().equals(BillingClient.ProductType.SUBS))
        {
            return null;
        }

        final List<ProductDetails.SubscriptionOfferDetails> detailsList = product.getSubscriptionOfferDetails();

        if (detailsList == null)
        {
            return null;
        }

        ProductDetails.PricingPhase phase = null;
        long minPrice = Long.MIN_VALUE;

        for (ProductDetails.SubscriptionOfferDetails offer: detailsList)
        {
            final List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();

            for (ProductDetails.PricingPhase p: phases)
            {
                // Uses the same at-least comparison, so the highest-priced phase seen last wins.
                if (minPrice <= p.getPriceAmountMicros())
                {
                    minPrice = p.getPriceAmountMicros();

                    phase = p;
                }
            }
        }

        return phase;
    }

    //
    // Native callback handlers.
    // These handlers delegate the actions into the callback methods implemented on the C++ side.
    //

    //
    // Logs which billing features the store supports.
    //

    private void logSupportedFeatures()
    {
        // Maps a readable name to each feature constant; the names are only used for logging.
        final Map<String, String> features = Maps.of(

            "SUBSCRIPTIONS", BillingClient.FeatureType.SUBSCRIPTIONS

            , "SUBSCRIPTIONS_UPDATE", BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE
            , "PRICE_CHANGE_CONFIRMATION", BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION
            , "IN_APP_MESSAGING", BillingClient.FeatureType.IN_APP_MESSAGING
            , "PRODUCT_DETAILS", BillingClient.FeatureType.PRODUCT_DETAILS
            , "BILLING_CONFIG", BillingClient.FeatureType.BILLING_CONFIG
            , "ALTERNATIVE_BILLING_ONLY", BillingClient.FeatureType.ALTERNATIVE_BILLING_ONLY
            , "EXTERNAL_OFFER", BillingClient.FeatureType.EXTERNAL_OFFER
        );

        final List<String> supported = new ArrayList<>();
        final List<String> unsupported = new ArrayList<>();

        for (final Map.Entry<String, String> value: features.entrySet())
        {
            // Each feature is checked on the live client, so this runs only after a successful
            // setup.
            if (billingClient.isFeatureSupported(value.getValue()).getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                supported.add(value.getKey());
            }
            else
            {
                unsupported.add(value.getKey());
            }
        }

        ZLog.info(_TAG, "Supported features: " + supported);

        // Unsupported features are logged only; no behaviour changes here.
        if (!unsupported.isEmpty())
        {
            ZLog.warning(_TAG, "Unsupported features: " + unsupported);
        }
    }

    //
    // Setup result.
    //

    private void notifySetupResult(final boolean success)
    {
        // Runs on the game thread, posted by onBillingSetupFinished.
        onSetupFinished(success);
    }

    private void notifySetupDisconnected()
    {
        // A disconnect reaches native code as a failed setup.
        onSetupFinished(false);
    }

    private native void onSetupFinished(boolean success);

    //
    // Product details query result.
    //

    private void notifyProductsFailed(final BillingResult result)
    {
        // The error text is "Error" plus the formatted response code.
        onRequestProductsFailed(describeError(result));
    }

    private void notifyProductsDisconnected()
    {
        // Used when the client cannot be used at request time; a retry has also been scheduled.
        onRequestProductsFailed("Connection to store failed.");
    }

    private native void onProductDetailsReceived(@NonNull ProductDetails product);
    private native void onRequestProductsFailed(@NonNull String error);
    private native void onRequestProductsSucceeded();

    //
    // Purchase flow result.
    //

    private void notifyPurchaseSucceeded(final Purchase purchase)
    {
        // One receipt is built and shared by every callback for this purchase.
        final String receipt = buildReceipt(purchase);

        for (String productId: purchase.getProducts())
        {
            // One native callback per unit. Example: quantity 3 of "coins" gives three
            // onPurchaseSucceeded calls with the same order ID and receipt.
            for (int i = 0; i < purchase.getQuantity(); ++i)
            {
                onPurchaseSucceeded(productId, purchase.getOrderId(), receipt);
            }
        }
    }

    private void notifyRestored(final Purchase purchase)
    {
        // Same per-unit fan-out as notifyPurchaseSucceeded, but through onPurchaseRestored.
        final String receipt = buildReceipt(purchase);

        for (String productId: purchase.getProducts())
        {
            for (int i = 0; i < purchase.getQuantity(); ++i)
            {
                onPurchaseRestored(productId, purchase.getOrderId(), receipt);
            }
        }
    }

    private void notifyCanceledPurchases(final List<String> productIds)
    {
        // Posts to the game thread; an empty list leads to no callbacks.
        threadManager.runOnGameThread(() -> deliverCanceledPurchases(productIds));
    }

    private void deliverCanceledPurchases(final List<String> productIds)
    {
        // One cancel per list entry, without using quantity.
        for (String productId: productIds)
        {
            onPurchaseCanceled(productId);
        }
    }

    private void notifyPurchaseFailedForPurchase(final Purchase purchase, final String error)
    {
        // Posts to the game thread, so callers need not be on it.
        threadManager.runOnGameThread(() -> deliverPurchaseFailedForPurchase(purchase, error));
    }

    private void deliverPurchaseFailedForPurchase(final Purchase purchase, final String error)
    {
        // Sends one failure per product and per unit of quantity.
        for (final String productId: purchase.getProducts())
        {
            for (int i = 0; i < purchase.getQuantity(); ++i)
            {
                onPurchaseFailed(productId, error);
            }
        }
    }

    private void notifyPurchasesFailed(final List<String> productIds, final String error)
    {
        // Posts the failure list to the game thread.
        threadManager.runOnGameThread(() -> deliverPurchasesFailed(productIds, error));
    }

    private void deliverPurchasesFailed(final List<String> productIds, final String error)
    {
        // One failure per list entry, ignoring quantity.
        for (final String productId: productIds)
        {
            onPurchaseFailed(productId, error);
        }
    }

    private void notifyProductPurchaseFailed(String productId, String error)
    {
        // Already on the game thread when called through reportPurchaseError.
        onPurchaseFailed(productId, error);
    }

    private native void onPurchaseSucceeded(@NonNull String productId, @Nullable String orderId, @NonNull String receipt);
    private native void onPurchaseRestored(@NonNull String productId, @Nullable String orderId, @NonNull String receipt);
    private native void onPurchaseCanceled(@NonNull String productId);
    private native void onPurchaseFailed(@NonNull String productId, @NonNull String error);

    private String buildReceipt(final Purchase purchase)
    {
        // Produces the receipt string that native code gets with each success or restore.
        byte[] data;

        try
        {
            data = purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            // If the JSON cannot be read, an empty array gives an empty purchase-info value.
            data = new byte[]{};
        }

        // NO_WRAP keeps the Base64 text on one line so it fits inside a JSON string.
        final String encoded = Base64.encodeToString(data, Base64.NO_WRAP);

        // Builds a JSON object with the signature and the Base64 of the raw purchase JSON.
        return "{\"signature\" : \"" + purchase.getSignature() + "\", \"purchase-info\" : \"" + encoded + "\"}";
    }

    //
    // Acknowledge/consume result.
    //

    private void notifyAcknowledgeSucceeded(final Purchase purchase)
    {
        // Sends one acknowledge success per product and per unit of quantity.
        for (String productId: purchase.getProducts())
        {
            for (int i = 0; i < purchase.getQuantity(); ++i)
            {
                onAcknowledgeSucceeded(productId);
            }
        }
    }

    /**
     * Runs on the game thread, posted by failPurchase.
     */
    private void notifyAcknowledgeFailedForPurchase(final Purchase purchase, final String error)
    {
        for (String productId: purchase.getProducts())
        {
            for (int i = 0; i < purchase.getQuantity(); ++i)
            {
                onAcknowledgeFailed(productId, error);
            }
        }
    }

    /**
     * Used for product-ID failures, where no Purchase object is available.
     */
    private void notifyAcknowledgeFailed(String productId, String error)
    {
        onAcknowledgeFailed(productId, error);
    }

    /**
     * Runs on the game thread, posted by handleConsumeSuccess.
     */
    private void notifyConsumeSucceeded(final Purchase purchase)
    {
        for (String productId: purchase.getProducts())
        {
            for (int i = 0; i < purchase.getQuantity(); ++i)
            {
                onConsumeSucceeded(productId);
            }
        }
    }

    /**
     * Runs on the game thread, posted by handleConsumeFailure.
     */
    private void notifyConsumeFailedForPurchase(final Purchase purchase, final String error)
    {
        for (String productId: purchase.getProducts())
        {
            for (int i = 0; i < purchase.getQuantity(); ++i)
            {
                onConsumeFailed(productId, error);
            }
        }
    }

    /**
     * Used for failures by product ID, from lookup errors or purchases that were not found.
     */
    private void notifyConsumeFailed(String productId, String error)
    {
        onConsumeFailed(productId, error);
    }

    private native void onAcknowledgeSucceeded(@NonNull String productId);
    private native void onAcknowledgeFailed(@NonNull String productId, @NonNull String error);

    private native void onConsumeSucceeded(@NonNull String productId);
    private native void onConsumeFailed(@NonNull String productId, @NonNull String error);

    //
    // Restore result.
    //

    private void notifyRestoreFailed(BillingResult result)
    {
        // Runs on the game thread; a restore retry has already been scheduled.
        onRestorePurchasesFailed(describeError(result));

    }

    private native void onRestorePurchasesSucceeded();
    private native void onRestorePurchasesFailed(@NonNull String error);

    //
    // Billing locale
    //

    private void notifyStoreLocale(final String countryCode)
    {
        // Gets the country code reported in the billing config.
        onStoreLocaleDetected(countryCode);
    }

    private void notifyStoreLocaleFailed(final String error)
    {
        // Reports the failure each time; a retry is scheduled on every failure.
        onStoreLocaleDetectionFailed(error);
    }

    private native void onStoreLocaleDetected(@NonNull final String locale);
    private native void onStoreLocaleDetectionFailed(@NonNull final String error);

    //
    // logging
    //

    private static final String _TAG = "Billing";
}
