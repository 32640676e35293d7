/*
 * Drives the /shopadmin command from the console and from Steve. Reload takes in edited message
 * and shop files. Check reports what an import of another plugin's shop files would skip, and
 * writes nothing. Import from a missing path fails and leaves shops.yml untouched. A good import
 * opens at once and survives a reload with its permissions. An unknown subcommand prints the
 * usage.
 */
package com.studio.foliashop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class AdminCommandTest extends ServerTest {

    @Test
    void reloadTakesInTheEditedFilesForAdminsOnly() throws Exception {
        start();
        write("plugins/FoliaShop/messages.yml", "reloaded: \"Reloaded <count> shops.\"\n");
        Path shops = file("plugins/FoliaShop/shops.yml");
        // The two-space indent puts a food shop under the default file's shops key, so a reload
        // counts the default shop plus this one: 2.
        Files.writeString(shops, Files.readString(shops) + "  food:\n    items:\n      1: {material: BREAD, buy-price: 6}\n");
        // Only the console's reload is expected to report the count through the edited reloaded
        // message; Steve is expected to get the no-permission message and still open food.
        type("shopadmin", "/shopadmin reload", "/shop food");
        server.await("[CONSOLE] [FoliaShop] Reloaded 2 shops.");
        server.await("[Steve] [FoliaShop] You don't have permission to use this shop.");
        // Food has no title, so its screen is expected to show the id.
        server.await("Steve sees the screen \"food\"");
    }

    @Test
    void checkCountsAShopGuiPlusFolderAndChangesNothing() throws Exception {
        write("plugins/ShopGUIPlus/shops/Tools.yml", """
                name: Tools
                items:
                  1: {type: item, item: IRON_INGOT, buy-price: 10, sell-price: 5}
                  2: {type: dummy, item: STONE}
                  3: {type: item, buy-price: 1}
                """);
        write("plugins/ShopGUIPlus/shops.yml", """
                shops:
                  food:
                    name: Food
                    items:
                      1: {item: BREAD, buy-price: 6}
                      2: {item: DIRT}
                """);
        start();
        String shops = Files.readString(file("plugins/FoliaShop/shops.yml"));
        type("shopadmin check", "/shop tools");
        server.await("Check skipped: Shop 'Tools' slot 2: type 'dummy' is not a sellable item.");
        server.await("Check skipped: Shop 'Tools' slot 3: missing item material.");
        server.await("Check skipped: Shop 'food' slot 2: no buy-price or sell-price set.");
        // Counted across both files, IRON_INGOT and BREAD import cleanly. The dummy entry, the
        // entry without a material and DIRT without prices are the 3 skipped.
        server.await("ShopGUI+ check: 2 shops, 2 items would import cleanly (3 entries would be skipped");
        // A check imports nothing, so the tools shop stays unknown.
        server.await("Shop 'tools' does not exist.");
        assertEquals(shops, Files.readString(file("plugins/FoliaShop/shops.yml")));
    }

    @Test
    void importedShopsOpenAtOnceAndSurviveAReloadWithTheirPermissions() throws Exception {
        write("plugins/FoliaShop/shops.yml", """
                shops:
                  vip:
                    title: VIP
                    permission: shop.vip
                    items:
                      10: {material: DIAMOND, buy-price: 100, permission: shop.vip.diamond}
                """);
        // This is written outside plugins, so only the explicit path given to import finds it.
        write("ShopGUIPlus/shops/Tools.yml", "items:\n  1: {item: IRON_INGOT, buy-price: 10}\n");
        start();
        String shops = Files.readString(file("plugins/FoliaShop/shops.yml"));
        type("shopadmin import " + file("nowhere"));
        server.await("[CONSOLE] [FoliaShop] Import failed: not found: " + file("nowhere"));
        assertEquals(shops, Files.readString(file("plugins/FoliaShop/shops.yml")));

        type("shopadmin import " + file("ShopGUIPlus"), "/shop tools");
        server.await("Imported 1 shops from ShopGUI+ (0 entries skipped");
        server.await("Steve sees the screen \"Tools\"");
        type("shopadmin reload", "/shop vip");
        server.await("config reloaded: 2 shops loaded.");
        server.await("[Steve] [FoliaShop] You don't have permission to use this shop.");
        // The item permission is written back into shops.yml, so it is still there after the
        // reload.
        assertTrue(Files.readString(file("plugins/FoliaShop/shops.yml")).contains("permission: 'shop.vip.diamond'"));
    }

    @Test
    void anUnknownSubcommandPrintsTheUsage() throws Exception {
        start();
        type("shopadmin frobnicate");
        server.await("[CONSOLE] Usage: /shopadmin <reload|check [folder-or-file]|import [folder-or-file]>");
    }
}
