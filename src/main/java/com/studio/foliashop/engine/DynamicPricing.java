package com.studio.foliashop.engine;

/**
 * Prices of stock-tracked items that move with the stock. At full stock an item is bought at
 * its configured price and the sell price is at its lowest; as the shop runs out, buying gets up
 * to maxSwing dearer and selling pays up to the configured price.
 */
public final class DynamicPricing {

    private DynamicPricing() {
    }

    public static double buyPrice(double base, int stock, int maxStock, double maxSwing) {
        if (maxStock <= 0) return base;
        return base * (1 + maxSwing * (1 - fill(stock, maxStock)));
    }

    public static double sellPrice(double base, int stock, int maxStock, double maxSwing) {
        if (maxStock <= 0) return base;
        return Math.max(0, base * (1 - maxSwing * fill(stock, maxStock)));
    }

    /** How full the shop is, from 0 (empty) to 1 (full). */
    private static double fill(int stock, int maxStock) {
        return Math.min(1, Math.max(0, (double) stock / maxStock));
    }
}
