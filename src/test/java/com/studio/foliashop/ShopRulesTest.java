/*
 * Tests the loading rules for shops.yml and the permission rule of ShopAccess, called directly.
 * Bad items, and a shop with a duplicate slot, are skipped with warnings while the rest loads.
 */
package com.studio.foliashop;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.studio.foliashop.engine.Shop;
import com.studio.foliashop.engine.ShopAccess;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ShopRulesTest extends ServerTest {

    @Test
    void badItemsAndShopsAreSkippedWithAWarningAndTheRestLoads() throws Exception {
        // In "twins" the key x takes the list size as its slot, which is slot 1 again.
        write("plugins/FoliaShop/shops.yml", """
                shops:
                  tools:
                    items:
                      1: {material: IRON_INGOT, buy-price: 10}
                      60: {material: STONE, buy-price: 2}
                      2: {material: DIRT, buy-price: -1}
                      3: {material: DIAMOND, buy-price: 5, max-stock: 0}
                  twins:
                    items:
                      1: {material: STONE, buy-price: 2}
                      x: {material: DIRT, buy-price: 2}
                """);
        start();
        type("/shop", "inv");
        // Slot 60 is past the last item slot, a buy price of -1 is negative, and a max-stock of 0
        // is neither -1 nor positive.
        for (String slot : new String[] {"60", "2", "3"}) {
            assertTrue(output().contains("Skipping bad item '" + slot + "' in shop 'tools'"), slot);
        }
        assertTrue(output().contains("Skipping bad shop 'twins': two items on slot 1"));
        // Only tools loads, as twins is dropped whole.
        assertTrue(output().contains("1 shop(s) loaded"));
        assertTrue(output().contains("  1: IRON_INGOT x1 | Buy: $10.00"));
    }

    @Test
    void aShopNeedsUseAndItsOwnPermissionUnlessTheUserIsAdmin() {
        // The shops are built directly with no items, since canUseShop reads only the permission
        // set and the shop's permission.
        Shop open = new Shop("open", "Open", null, List.of());
        Shop vip = new Shop("vip", "VIP", "shop.vip", List.of());
        assertTrue(ShopAccess.canUseShop(Set.of("foliashop.admin"), vip));
        assertTrue(ShopAccess.canUseShop(Set.of("foliashop.use"), open));
        assertFalse(ShopAccess.canUseShop(Set.of("foliashop.use"), vip));
        assertTrue(ShopAccess.canUseShop(Set.of("foliashop.use", "shop.vip"), vip));
        // The shop's own permission without foliashop.use is not enough.
        assertFalse(ShopAccess.canUseShop(Set.of("shop.vip"), vip));
    }
}
