// Stand-in for the Play Store's billing service on a device, which Play Billing
// (com.android.billingclient:billing) talks to and no host has. One store per application: the
// products on sale and the purchases the user owns. Nothing is on sale and nothing is paid until a
// test's own call (putOnSale, pay) says so; the program never calls those two, so every checkout
// ends unpaid. The store holds no signing key, so its purchases carry no signature.
package com.android.billingclient.api;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class StandInStore {
    private static final Map<Context, StandInStore> STORES = new WeakHashMap<>();

    private final String packageName;
    private final Map<String, ProductDetails> onSale = new HashMap<>();
    /** The user's purchases by token; a consumed one leaves. */
    private final Map<String, Purchase> owned = new LinkedHashMap<>();
    private final Set<String> paying = new HashSet<>();
    private int orders;

    private StandInStore(String packageName) {
        this.packageName = packageName;
    }

    public static synchronized StandInStore of(Context context) {
        Context app = context.getApplicationContext();
        StandInStore store = STORES.get(app);
        if (store == null) {
            store = new StandInStore(app.getPackageName());
            STORES.put(app, store);
        }
        return store;
    }

    /** Test hook: puts a product on sale; a subscription gets one base offer at the price. */
    public synchronized void putOnSale(String productId, String productType, long priceAmountMicros) {
        onSale.put(productId, new ProductDetails(productId, productType, priceAmountMicros));
    }

    /** Test hook: the user pays at the next checkout of the product. */
    public synchronized void pay(String productId) {
        paying.add(productId);
    }

    synchronized ProductDetails productOnSale(String productId) {
        return onSale.get(productId);
    }

    synchronized boolean owns(String productId) {
        for (Purchase purchase : owned.values()) {
            if (purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    /** Ends a checkout: the paid purchase the user now owns, or null if the user did not pay. */
    synchronized Purchase checkout(ProductDetails product) {
        if (!paying.remove(product.getProductId())) {
            return null;
        }
        orders++;
        try {
            JSONObject json = new JSONObject()
                .put("orderId", "STANDIN." + orders)
                .put("packageName", packageName)
                .put("productIds", new JSONArray().put(product.getProductId()))
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                .put("purchaseToken", "token." + orders + "." + product.getProductId())
                .put("quantity", 1)
                .put("acknowledged", false);
            return keep(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized List<Purchase> purchases(String productType) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned.values()) {
            ProductDetails product = onSale.get(purchase.getProducts().get(0));
            if (product != null && product.getProductType().equals(productType)) {
                found.add(purchase);
            }
        }
        return found;
    }

    synchronized boolean acknowledge(String purchaseToken) {
        Purchase purchase = owned.get(purchaseToken);
        if (purchase == null) {
            return false;
        }
        try {
            keep(new JSONObject(purchase.getOriginalJson()).put("acknowledged", true));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    synchronized boolean consume(String purchaseToken) {
        return owned.remove(purchaseToken) != null;
    }

    private Purchase keep(JSONObject json) throws JSONException {
        Purchase purchase = new Purchase(json.toString(), "");
        owned.put(purchase.getPurchaseToken(), purchase);
        return purchase;
    }
}
