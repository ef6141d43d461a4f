// Stand-in for the Google Play Billing service (see README): only the members this game calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Plain stand-in for the billing service. It answers as a store would, on the main looper, and
 * unpaid: products come from the price list {@code prices.properties} beside this file, a
 * purchase flow ends with the user cancelling, and the purchases it holds are none unless a
 * test's own call adds one ({@link #addPurchase}).
 */
public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0, USER_CANCELED = 1;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {}
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The purchases the store holds for this player. */
    private static final List<Purchase> HELD = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Builds without checks, unlike the library, which throws when no listener is set or
         * pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** For tests: the store reports {@code purchase} as the player's from now on. */
    public static synchronized void addPurchase(Purchase purchase) {
        HELD.add(purchase);
    }

    /** For tests: the purchases the store holds (the list itself). */
    public static List<Purchase> heldPurchases() {
        return HELD;
    }

    public void startConnection(BillingClientStateListener state) {
        // Always succeeds on the next main-looper turn and never reports a disconnect, unlike the
        // library, which can report either.
        MAIN.post(() -> {
            ready = true;
            state.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            ProductDetailsResponseListener answer) {
        Properties prices = new Properties();
        try (InputStream in = BillingClient.class.getResourceAsStream("prices.properties")) {
            if (in != null) prices.load(in);
        } catch (Exception ignored) {
            // no price list: no products
        }
        NumberFormat money = NumberFormat.getCurrencyInstance(Locale.US);
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            String price = prices.getProperty(p.productId);
            if (price != null) {
                found.add(new ProductDetails(p.productId, money.format(Double.parseDouble(price))));
            }
        }
        MAIN.post(() -> answer.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK),
                new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener answer) {
        List<Purchase> held;
        synchronized (BillingClient.class) {
            held = new ArrayList<>(HELD);
        }
        MAIN.post(() -> answer.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), held));
    }

    /** Unpaid: the sheet opens and the user cancels it; nothing is bought. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        MAIN.post(() -> listener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener answer) {
        synchronized (BillingClient.class) {
            for (Purchase p : HELD) {
                if (p.getPurchaseToken().equals(params.purchaseToken)) p.acknowledged = true;
            }
        }
        MAIN.post(() -> answer.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener answer) {
        synchronized (BillingClient.class) {
            HELD.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
        }
        MAIN.post(() -> answer.onConsumeResponse(new BillingResult(BillingResponseCode.OK),
                params.purchaseToken));
    }
}
