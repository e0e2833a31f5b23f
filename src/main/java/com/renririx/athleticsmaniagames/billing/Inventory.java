package com.renririx.athleticsmaniagames.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and item listings that an inventory query found, by SKU.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    /** Null when the store did not list the SKU. */
    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

    /** Null when the SKU is not owned. */
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }

    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
