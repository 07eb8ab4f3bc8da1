// Stand-in for Play Billing's BillingClient (com.android.billingclient:billing, an AAR whose client
// binds to the Play Store app, which no host has). Called members only. It connects when the Play
// Store app (com.android.vending) is installed, else setup ends BILLING_UNAVAILABLE; it then serves
// the device's StandInStore. Answers arrive on the main looper, as the library's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** The stand-in store supports every feature named here. */
    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
        String PRICE_CHANGE_CONFIRMATION = "priceChangeConfirmation";
        String IN_APP_MESSAGING = "inAppMessaging";
        String PRODUCT_DETAILS = "productDetails";
        String BILLING_CONFIG = "billingConfig";
        String ALTERNATIVE_BILLING_ONLY = "alternativeBillingOnly";
        String EXTERNAL_OFFER = "externalOffer";
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult billingResult);
    }

    public interface ConsumeResponseListener {
        void onConsumeResponse(BillingResult billingResult, String purchaseToken);
    }

    public interface BillingConfigResponseListener {
        void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * The stand-in store makes no pending purchases and never drops a connection, so the pending
     * purchases and reconnection settings change nothing.
     */
    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Only the listener is checked; Play Billing's build() also throws
         * IllegalArgumentException when enablePendingPurchases was never called.
         */
        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("A purchases updated listener is required.");
            }
            return new BillingClient(context, listener);
        }
    }

    public int getConnectionState() {
        return connectionState;
    }

    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        connectionState = ConnectionState.CONNECTING;
        handler.post(() -> {
            if (connectionState != ConnectionState.CONNECTING) {
                return;
            }
            boolean found = hasPlayStore();
            connectionState = found ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
            stateListener.onBillingSetupFinished(found ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.BILLING_UNAVAILABLE, "The Play Store app is not installed."));
        });
    }

    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    public BillingResult isFeatureSupported(String feature) {
        return isReady() ? result(BillingResponseCode.OK, "") : disconnected();
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        final List<ProductDetails> found = new ArrayList<>();
        final List<UnfetchedProduct> unfetched = new ArrayList<>();
        final BillingResult result = isReady() ? result(BillingResponseCode.OK, "") : disconnected();
        for (QueryProductDetailsParams.Product product : params.products) {
            ProductDetails details = isReady() ? store().productOnSale(product.productId) : null;
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            } else {
                unfetched.add(new UnfetchedProduct(product.productId, product.productType));
            }
        }
        handler.post(() -> responseListener.onProductDetailsResponse(result, new QueryProductDetailsResult(found, unfetched)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final BillingResult result = isReady() ? result(BillingResponseCode.OK, "") : disconnected();
        final List<Purchase> purchases = isReady() ? store().purchases(params.productType) : Collections.<Purchase>emptyList();
        handler.post(() -> responseListener.onQueryPurchasesResponse(result, purchases));
    }

    /** Opens the checkout; it ends on the main looper, unpaid unless a test paid for the product. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return disconnected();
        }
        BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
        final ProductDetails product = store().productOnSale(item.productDetails.getProductId());
        if (product == null) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "The product is not on sale.");
        }
        if (ProductType.SUBS.equals(product.getProductType()) && item.offerToken == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "A subscription needs an offer token.");
        }
        if (store().owns(product.getProductId())) {
            handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, ""), null));
            return result(BillingResponseCode.OK, "");
        }
        handler.post(() -> {
            Purchase purchase = store().checkout(product);
            if (purchase != null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
            } else {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "The checkout ended unpaid."), null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        final BillingResult result = !isReady() ? disconnected() : store().acknowledge(params.purchaseToken)
            ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase has this token.");
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        final BillingResult result = !isReady() ? disconnected() : store().consume(params.purchaseToken)
            ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase has this token.");
        handler.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }

    /** The store's country is the device's. */
    public void getBillingConfigAsync(GetBillingConfigParams params, final BillingConfigResponseListener responseListener) {
        final BillingResult result = isReady() ? result(BillingResponseCode.OK, "") : disconnected();
        final BillingConfig config = isReady()
            ? new BillingConfig(context.getResources().getConfiguration().getLocales().get(0).getCountry()) : null;
        handler.post(() -> responseListener.onBillingConfigResponse(result, config));
    }

    private StandInStore store() {
        return StandInStore.of(context);
    }

    private boolean hasPlayStore() {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "The client is not connected.");
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }
}
