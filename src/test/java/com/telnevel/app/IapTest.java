/*
 * Checks that Iap.init grants only purchases that are both PURCHASED and in the catalog. Their
 * coins are credited to the SaveData in GameServices.saveRef, while every other purchase stays
 * held in BillingClient.
 */
package com.telnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Iap through the billing stand-in. */
public class IapTest extends GameCase {
    @Test
    public void onlyPurchasedProductsOfTheCatalogAreGranted() {
        SaveData save = new SaveData(new SaveDataTest.Memory());
        // Makes an in-memory save the current one, so coin grants land where the test can read
        // them.
        GameServices.saveRef = save;
        List<String> granted = new ArrayList<>();
        // Before init, three purchases are held: a pending catalog pack, a purchased unknown SKU
        // and a purchased 12000-coin pack.
        BillingClient.addPurchase(new Purchase(IapCatalog.SKU_COINS_6000, "p", Purchase.PurchaseState.PENDING, false));
        BillingClient.addPurchase(new Purchase("com.other.sku", "o", Purchase.PurchaseState.PURCHASED, false));
        BillingClient.addPurchase(new Purchase(IapCatalog.SKU_COINS_12000, "c", Purchase.PurchaseState.PURCHASED, false));
        Iap.init(RuntimeEnvironment.getApplication(), new Iap.Listener() {
            @Override public void onStoreReady() { granted.add("ready"); }
            @Override public void onStoreUnavailable() { granted.add("unavailable"); }
            @Override public void onGranted(String sku, int coins, boolean noAds) { granted.add(sku + coins); }
        });
        // Idling the main looper delivers the billing callbacks. The listener then sees ready
        // followed by one grant, logged as the SKU joined to its coin count.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Iap.storeAvailable());
        assertEquals(List.of("ready", IapCatalog.SKU_COINS_12000 + 12000), granted);
        assertEquals(12000, save.coins);
        assertEquals("the pending and the unknown stay", 2, BillingClient.heldPurchases().size());
        assertFalse(save.noads);
    }
}
