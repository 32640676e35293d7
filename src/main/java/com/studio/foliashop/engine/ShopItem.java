package com.studio.foliashop.engine;

/**
 * One item of a shop: its material, its slot on the shop screen, its prices and its stock
 * limit. A price of 0 means that side (buy or sell) is not offered. A max stock of -1 means
 * the stock is not tracked.
 */
public record ShopItem(String material, int slot, double buyPrice, double sellPrice, int maxStock,
                       String permission) {

    /** The last slot for items: the bottom row of the screen (45-53) is the screen's own. */
    public static final int MAX_SLOT = 44;

    public ShopItem {
        if (material == null || material.isBlank()) {
            throw new IllegalArgumentException("material is blank");
        }
        if (slot < 0 || slot > MAX_SLOT) {
            throw new IllegalArgumentException("slot " + slot + " is outside 0-" + MAX_SLOT);
        }
        if (!Double.isFinite(buyPrice) || buyPrice < 0 || !Double.isFinite(sellPrice) || sellPrice < 0) {
            throw new IllegalArgumentException("prices must be 0 or more (buy " + buyPrice + ", sell " + sellPrice + ")");
        }
        if (maxStock != -1 && maxStock < 1) {
            throw new IllegalArgumentException("max-stock " + maxStock + " must be -1 (not tracked) or positive");
        }
    }

    public boolean isStockTracked() {
        return maxStock > 0;
    }
}
