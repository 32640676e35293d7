package com.studio.foliashop.engine;

import java.util.Set;

/** Who may use a shop, and how much one order may move. */
public final class ShopAccess {

    /** One stack. */
    public static final int MAX_QUANTITY = 64;

    private ShopAccess() {
    }

    /** foliashop.admin opens every shop; otherwise foliashop.use and the shop's own permission are needed. */
    public static boolean canUseShop(Set<String> perms, Shop shop) {
        if (perms.contains("foliashop.admin")) return true;
        return perms.contains("foliashop.use") && (shop.permission() == null || perms.contains(shop.permission()));
    }

    /** Caps a quantity at one stack. A quantity below 1 stays below 1, so the order is refused. */
    public static int clampQuantity(int quantity) {
        return Math.min(quantity, MAX_QUANTITY);
    }
}
