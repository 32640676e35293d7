/*
 * Checks the Lite edition's limits. Of three configured shops, only the first two load. The import
 * command is refused without touching shops.yml. A stock-tracked item keeps its configured buy
 * price.
 */
package com.studio.foliashop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Runs with the Lite jar's edition.txt on the classpath (see the pom). */
class LiteTest extends ServerTest {

    @Test
    void liteKeepsTwoShopsRefusesImportsAndKeepsConfiguredPrices() throws Exception {
        // Third is last in file order, the shop that the two-shop cap drops, so /shop third finds
        // nothing.
        write("plugins/FoliaShop/shops.yml", """
                shops:
                  first:
                    items:
                      10: {material: DIAMOND, buy-price: 100, max-stock: 2}
                  second:
                    items:
                      10: {material: STONE, buy-price: 2}
                  third:
                    items:
                      10: {material: STONE, buy-price: 2}
                """);
        // This is a valid import source, so the refusal comes from the edition and not from a
        // missing folder.
        write("plugins/ShopGUIPlus/shops/Tools.yml", "items:\n  1: {item: IRON_INGOT, buy-price: 10}\n");
        String shops = Files.readString(file("plugins/FoliaShop/shops.yml"));
        start("--balance", "1000");
        assertTrue(output().contains("Lite edition supports up to 2 shops — extra shops are disabled."));
        assertTrue(output().contains("v1.0.0 (Lite) enabled — 2 shop(s) loaded"));

        type("shopadmin import", "/shop third");
        assertTrue(output().contains("[CONSOLE] [FoliaShop] The ShopGUI+ importer is a Pro feature."));
        assertTrue(output().contains("Shop 'third' does not exist."));
        assertEquals(shops, Files.readString(file("plugins/FoliaShop/shops.yml")));

        // The second diamond is bought at half stock, where dynamic pricing would ask $112.50.
        type("/shop first", "click 10 left");
        // The first diamond is bought at full stock, where dynamic and fixed prices agree at $100.
        server.await("Bought 1x DIAMOND for $100.00");
        type("click 10 left");
        server.await("Bought 1x DIAMOND for $100.00");
    }
}
