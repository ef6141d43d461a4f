// Stand-in for the Google Play Billing service (see README): only the members this game calls.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** A purchase the stand-in store holds; only a test adds one (see BillingClient.addPurchase). */
public final class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0, PURCHASED = 1, PENDING = 2;

        private PurchaseState() {}
    }

    private final String product;
    private final String token;
    private final int state;
    boolean acknowledged;

    /**
     * The library builds a Purchase from JSON and signature.
     */
    public Purchase(String product, String token, int state, boolean acknowledged) {
        this.product = product;
        this.token = token;
        this.state = state;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() {
        return Collections.singletonList(product);
    }

    public String getPurchaseToken() {
        return token;
    }

    public int getPurchaseState() {
        return state;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
