package com.telnevel.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * In-app purchases via Google Play Billing (consumable coin packs + non-consumable
 * "Remove Ads").
 *
 * Lifecycle: {@link #init(Context, Listener)} once from the host. On a purchase we grant
 * the entitlement into the {@link SaveData}, notify the {@link Listener} on the main thread,
 * then consume (coin packs) or acknowledge (noads) the purchase.
 *
 * Every method no-ops gracefully if billing is unavailable (no Play Store, no network).
 */
public final class Iap {
    /** Notified on the main thread. */
    public interface Listener {
        void onStoreReady();

        /** Store is NOT usable (billing failed to start or product fetch failed). */
        void onStoreUnavailable();

        void onGranted(String sku, int coins, boolean noAdsGranted);
    }

    /**
     * Every listener callback is posted through this handler, so listeners always run on the main
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Keyed by product id. Filled only by onProductDetails and never cleared, so entries survive a
     * disconnect.
     */
    private static final HashMap<String, ProductDetails> DETAILS =
            new HashMap<>();

    private static BillingClient client;
    private static Listener listener;
    /**
     * Only onProductDetails sets this true. After a disconnect, purchase() returns early until
     * that runs again.
     */
    private static boolean ready = false;
    /**
     * Once set, it is never cleared, so later failures post nothing more to the listener.
     */
    private static boolean reportedUnavailable = false;

    private Iap() { }

    /** Start the billing connection. Idempotent. */
    public static void init(Context ctx, Listener lis) {
        try {
        // The listener is updated even on repeat calls, so a second init redirects callbacks
        // without building a second client.
        listener = lis;
        if (client != null) return;
        client = BillingClient.newBuilder(ctx)
                .setListener(Iap::onPurchasesUpdated)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts().build())
                .build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProducts();
                    // Both queries start together. Re-granting past purchases does not wait for
                    // product details, because handlePurchase never reads DETAILS.
                    queryPurchases(); // re-grant/ack any purchases we may have missed
                } else {
                    reportUnavailable();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                ready = false;
            }
        });
        } catch (Throwable t) { reportUnavailable(); }
    }

    private static void queryProducts() {
        try {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // Every catalog SKU is requested as a one-time INAPP product.
        for (String sku : IapCatalog.SKUS) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                Iap::onProductDetails);
        } catch (Throwable t) { reportUnavailable(); }
    }

    /** Caches the fetched product details; the store becomes ready once any were found. */
    private static void onProductDetails(BillingResult result, QueryProductDetailsResult detailsResult) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            reportUnavailable();
            return;
        }
        List<ProductDetails> list = detailsResult.getProductDetailsList();
        if (list == null) {
            reportUnavailable();
            return;
        }
        for (ProductDetails pd : list) {
            // A SKU the store does not return is simply absent, and price() and purchase() treat
            // it as unavailable.
            DETAILS.put(pd.getProductId(), pd);
        }
        // The store counts as ready if at least one product came back, even when others are
        // missing.
        if (DETAILS.isEmpty()) {
            reportUnavailable();
            return;
        }
        // ready is set before the post, so storeAvailable() can return true before onStoreReady
        // has run.
        ready = true;
        MAIN.post(() -> {
            Listener lis = listener;
            if (lis != null) lis.onStoreReady();
        });
    }

    private static void queryPurchases() {
        try {
        client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> {
                    // Unlike product failures, a failed purchase query is dropped without
                    // reporting the store as unavailable.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && purchases != null) {
                        for (Purchase p : purchases) {
                            handlePurchase(p);
                        }
                    }
                });
        } catch (Throwable ignored) { }
    }

    /**
     * Mark the store unusable exactly once and tell the listener (main thread). Called on any
     * terminal failure so the UI can show its "unavailable" hint instead of an infinite
     * "loading..." state.
     */
    private static void reportUnavailable() {
        // Repeated failures post at most one onStoreUnavailable.
        if (reportedUnavailable) return;
        reportedUnavailable = true;
        MAIN.post(() -> {
            // The listener is read when the post runs, so it is the one most recently passed to
            // init.
            Listener lis = listener;
            if (lis != null) lis.onStoreUnavailable();
        });
    }

    /** Localized price string for a SKU (null if the store can't be reached). */
    public static String price(String sku) {
        try {
        ProductDetails pd = DETAILS.get(sku);
        if (pd == null) return null;
        ProductDetails.OneTimePurchaseOfferDetails offer = pd.getOneTimePurchaseOfferDetails();
        // Returns null for products without one-time offer details.
        return offer != null ? offer.getFormattedPrice() : null;
        } catch (Throwable t) { return null; }
    }

    /** True once the product list has loaded and purchases can be launched. */
    public static boolean storeAvailable() {
        return ready;
    }

    /** True if the player owns Remove Ads (per the local save). */
    public static boolean ownsRemoveAds() {
        try {
        SaveData s = GameServices.saveRef;
        // This reflects the local save, not Play. A purchase counts only after handlePurchase has
        // applied it.
        return s != null && s.noads;
        } catch (Throwable t) { return false; }
    }

    /** Launch the Play purchase sheet for a SKU. No-op if the store/SKU isn't ready. */
    public static void purchase(Activity activity, String sku) {
        try {
        if (!ready) return;
        ProductDetails pd = DETAILS.get(sku);
        if (pd == null) return;
        client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(pd).build()))
                .build());
        } catch (Throwable ignored) { }
    }

    /**
     * Re-query current purchases and grant any found through {@link #handlePurchase}.
     * {@code onDone} is posted to the main thread once the query completes, or run
     * directly if billing isn't ready.
     */
    public static void restore(Runnable onDone) {
        try {
        // On this path onDone runs synchronously on the caller's thread. On the async path it is
        // posted to the main thread.
        if (client == null || !client.isReady()) {
            if (onDone != null) onDone.run();
            return;
        }
        client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && purchases != null) {
                        for (Purchase p : purchases) {
                            handlePurchase(p);
                        }
                    }
                    // onDone is posted whether or not the query succeeded.
                    if (onDone != null) MAIN.post(onDone);
                });
        } catch (Throwable t) { if (onDone != null) onDone.run(); }
    }


    private static void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        try {
        // Cancellations and errors arrive here with non-OK codes and are dropped without telling
        // the listener.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK
                || purchases == null) {
            return;
        }
        for (Purchase p : purchases) {
            handlePurchase(p);
        }
        } catch (Throwable t) { /* a billing-callback crash must not take down the app */ }
    }

    private static void handlePurchase(Purchase p) {
        try {
        // PENDING purchases grant nothing until a later update reports them as PURCHASED.
        if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        for (String sku : p.getProducts()) {
            // Products outside the catalog are ignored.
            if (Arrays.asList(IapCatalog.SKUS).contains(sku)) {
                // The same purchase can reach here several times: from the startup query, a
                // restore, and the update listener. Each pass hands its purchase token to
                // applyPurchase.
                final int coins = Monetization.applyPurchase(
                        GameServices.saveRef, sku, p.getPurchaseToken());
                // noads is only reported for the remove-ads SKU
                final boolean noads = IapCatalog.SKU_REMOVE_ADS.equals(sku)
                        && GameServices.saveRef != null && GameServices.saveRef.noads;
                // coins and noads are fixed before posting, so the listener sees the values from
                // the moment of grant.
                MAIN.post(() -> {
                    Listener lis = listener;
                    if (lis != null) lis.onGranted(sku, coins, noads);
                });
                // Remove Ads is acknowledged so it stays owned. Coin packs are consumed so they
                // can be bought again.
                if (IapCatalog.SKU_REMOVE_ADS.equals(sku)) {
                    if (!p.isAcknowledged()) {
                        client.acknowledgePurchase(
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(p.getPurchaseToken()).build(),
                                result -> { });
                    }
                } else {
                    client.consumeAsync(
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(p.getPurchaseToken()).build(),
                            (result, token) -> { });
                }
                // Granting and saving do not wait for acknowledge or consume to finish. A purchase
                // whose consume fails shows up again in the next query.
                GameServices.persistSave();
            }
        }
        } catch (Throwable t) { /* never let a purchase callback crash the app */ }
    }
}
