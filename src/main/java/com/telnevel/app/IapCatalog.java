package com.telnevel.app;

/** The in-app product catalog: ids, display labels, coin grants. */
public final class IapCatalog {
    /**
     * These ids must match the product ids configured on the Play side, or the product query
     * returns nothing for them.
     */
    public static final String SKU_COINS_1000 = "com.telnevel.app.coins_1000";
    public static final String SKU_COINS_6000 = "com.telnevel.app.coins_6000";
    public static final String SKU_COINS_12000 = "com.telnevel.app.coins_12000";
    /**
     * COINS follows SKUS by index, so reordering or adding a SKU means changing both arrays.
     */
    public static final String SKU_REMOVE_ADS = "com.telnevel.app.removeads";

    /** All products queried from Play Billing at connect time. */
    public static final String[] SKUS = {
            SKU_COINS_1000, SKU_COINS_6000, SKU_COINS_12000, SKU_REMOVE_ADS
    };

    /** Coins granted per grantable SKU (0 for non-consumables), parallel to {@link #SKUS}. */
    public static final int[] COINS = {1000, 6000, 12000, 0};

    private IapCatalog() { }

    /** Display label for a SKU; unknown SKUs are returned unchanged. */
    public static String label(String sku) {
        if (SKU_COINS_1000.equals(sku)) return "1,000 COINS";
        if (SKU_COINS_6000.equals(sku)) return "6,000 COINS";
        if (SKU_COINS_12000.equals(sku)) return "12,000 COINS - BEST VALUE";
        if (SKU_REMOVE_ADS.equals(sku)) return "REMOVE ADS FOREVER";
        // Unknown SKUs are returned unchanged, and null returns null.
        return sku;
    }
}
