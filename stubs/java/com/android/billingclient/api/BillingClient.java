// Stand-in for Google Play Billing's com.android.billingclient.api.BillingClient (not served here).
// Nothing is ever paid: purchases exist only when a test calls addTestPurchase, and every purchase flow
// ends USER_CANCELED. Product details come from products.json, a class-path resource beside this class.
// Every callback is posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingClient {
    private static final String TAG = "BillingClient";

    private static final List<Purchase> purchases = new ArrayList<>();
    /** Clients whose connection is up, with the listener that started it. */
    private static final List<Object[]> connections = new ArrayList<>();
    private static List<ProductDetails> catalog;

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, unlike Play Billing, whose client uses it to reach the Play
     * Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    // region Test-only

    /** For tests: an owned, not yet acknowledged purchase of productId ("inapp" or "subs"). */
    public static Purchase addTestPurchase(String productId, String productType) {
        synchronized (purchases) {
            Purchase purchase = new Purchase(productId, productType,
                    "test-token-" + (purchases.size() + 1), System.currentTimeMillis());
            purchases.add(purchase);
            return purchase;
        }
    }

    /** For tests: forget every purchase added by addTestPurchase. */
    public static void clearTestPurchases() {
        synchronized (purchases) {
            purchases.clear();
        }
    }

    /** For tests: the billing service drops every open connection (the app hears onBillingServiceDisconnected). */
    public static void disconnectAllForTest() {
        List<Object[]> open;
        synchronized (connections) {
            open = new ArrayList<>(connections);
            connections.clear();
        }
        for (Object[] c : open) {
            BillingClient client = (BillingClient) c[0];
            client.ready = false;
            client.handler.post(((BillingClientStateListener) c[1])::onBillingServiceDisconnected);
        }
    }

    // endregion

    public boolean isReady() {
        return ready;
    }

    /** Setup always succeeds. */
    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            synchronized (connections) {
                connections.add(new Object[]{this, stateListener});
            }
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
        synchronized (connections) {
            connections.removeIf(c -> c[0] == this);
        }
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>();
        if (ready) {
            synchronized (purchases) {
                for (Purchase p : purchases) if (p.productType.equals(params.productType)) owned.add(p);
            }
        }
        BillingResult r = ready ? result(BillingResponseCode.OK, "") : disconnected();
        handler.post(() -> responseListener.onQueryPurchasesResponse(r, owned));
    }

    /** Answers the details of the asked ids found in products.json with the asked type; unknown ids are left out. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        if (ready) {
            for (QueryProductDetailsParams.Product asked : params.products) {
                for (ProductDetails d : catalog()) {
                    if (d.getProductId().equals(asked.productId) && d.getProductType().equals(asked.productType)) found.add(d);
                }
            }
        }
        BillingResult r = ready ? result(BillingResponseCode.OK, "") : disconnected();
        handler.post(() -> responseListener.onProductDetailsResponse(r, found));
    }

    /** The sheet "opens" and the user backs out: OK now, then USER_CANCELED to the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return disconnected();
        BillingFlowParams.ProductDetailsParams asked = params.productDetailsParamsList.get(0);
        Log.i(TAG, "launchBillingFlow " + asked.productDetails.getProductId() + " offerToken=" + asked.offerToken);
        handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        BillingResult r;
        if (!ready) {
            r = disconnected();
        } else {
            Purchase owned = null;
            synchronized (purchases) {
                for (Purchase p : purchases) if (p.getPurchaseToken().equals(params.purchaseToken)) owned = p;
            }
            if (owned != null) owned.acknowledged = true;
            r = owned != null ? result(BillingResponseCode.OK, "")
                    : result(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token");
        }
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(r));
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not connected");
    }

    /** products.json, read once; empty (with a warning) when the resource is missing. */
    private static synchronized List<ProductDetails> catalog() {
        if (catalog != null) return catalog;
        List<ProductDetails> list = new ArrayList<>();
        try (InputStream in = BillingClient.class.getResourceAsStream("products.json")) {
            if (in == null) {
                Log.w(TAG, "products.json is not on the class path: no product details");
            } else {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                JSONArray products = new JSONObject(out.toString(StandardCharsets.UTF_8)).getJSONArray("products");
                for (int i = 0; i < products.length(); i++) list.add(ProductDetails.fromJson(products.getJSONObject(i)));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("products.json: " + e.getMessage(), e);
        }
        catalog = list;
        return list;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here: the params are never read.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Only the listener is checked here; Play Billing's build also throws when pending
         * purchases were not enabled.
         */
        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    /**
     * Only four of Play Billing's response codes are defined here.
     */
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
