/*
 * Tests the plugin's lifecycle on a fresh server folder. The first start copies the default files,
 * and a restart keeps the owner's edits. Metrics start only with a nonzero id. Stopping closes the
 * database with the buy written. A late economy finishes the enable, no economy disables the
 * plugin, and the hourly prune removes ledger rows past ninety days.
 */
package com.studio.foliashop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class PluginTest extends ServerTest {

    @Test
    void firstStartCopiesTheFilesAndASecondStartKeepsTheOwnersEdits() throws Exception {
        start();
        assertTrue(output().contains("[FoliaShop] v1.0.0 (Pro) enabled — 1 shop(s) loaded"));
        assertFalse(output().contains("bStats"));
        // Four files appear on the first start, the database among them.
        for (String name : new String[] {"config.yml", "shops.yml", "messages.yml", "data.db"}) {
            assertTrue(Files.exists(file("plugins/FoliaShop/" + name)), name);
        }
        type("/shop", "shopadmin reload");
        assertTrue(output().contains("Steve sees the screen \"Block Shop\""));
        assertTrue(output().contains("[CONSOLE] [FoliaShop] FoliaShop config reloaded: 1 shops loaded."));
        server.stop();

        Path shops = file("plugins/FoliaShop/shops.yml");
        // Swaps the default shop's BREAD for an unknown material before the second start.
        Files.writeString(shops, Files.readString(shops).replace("material: BREAD", "material: NOT_A_BLOCK"));
        start();
        assertTrue(output().contains("Shop 'blocks': unknown material 'NOT_A_BLOCK' — item will be hidden."));
        // The warning hides the item, but the file is not rewritten, so the owner's value stays.
        assertTrue(Files.readString(shops).contains("NOT_A_BLOCK"));
    }

    @Test
    void metricsStartOnlyWhenEnabledWithAPluginId() throws Exception {
        // A plugin id of 0 counts as no id, so metrics stay off although enabled is true.
        write("plugins/FoliaShop/config.yml", "metrics:\n  enabled: true\n  bstats-plugin-id: 0\n");
        start();
        assertFalse(output().contains("bStats metrics enabled."));
        server.stop();

        write("plugins/FoliaShop/config.yml", "metrics:\n  enabled: true\n  bstats-plugin-id: 4242\n");
        start();
        assertTrue(output().contains("[FoliaShop] bStats metrics enabled."));
        assertTrue(Files.exists(file("plugins/bStats/config.yml")));
    }

    @Test
    void stopClosesTheStoreWithEveryRowWritten() throws Exception {
        start();
        type("/shop", "click 10 left");
        server.await("Bought 1x STONE");
        server.stop();
        // No -wal file left means the store's write-ahead log was folded into data.db on stop.
        assertFalse(Files.exists(file("plugins/FoliaShop/data.db-wal")));
        assertEquals(1, sql("SELECT COUNT(*) FROM transactions WHERE type = ?", "BUY"));
    }

    @Test
    void aLateEconomyFinishesTheEnableWhenItRegisters() throws Exception {
        start("--economy", "late");
        type("/shop");
        // Until the console types economy, the late economy is not registered and /shop is
        // refused.
        assertTrue(output().contains("[Steve] [FoliaShop] The shop is not ready yet"));
        type("economy", "/shop");
        assertTrue(output().contains("(Pro) enabled — 1 shop(s) loaded"));
        assertTrue(output().contains("Steve sees the screen \"Block Shop\""));
    }

    @Test
    void withoutAnEconomyBridgeThePluginDisablesItself() throws Exception {
        start("--economy", "none");
        type("/shop");
        assertTrue(output().contains("[SEVERE] [FoliaShop] No economy found"));
        assertTrue(output().contains("[Steve] Cannot run /shop: the plug-in FoliaShop is disabled."));
        server.stop();
    }

    @Test
    void theHourlyPruneDropsLedgerRowsOlderThanNinetyDays() throws Exception {
        start();
        long day = 24L * 60 * 60 * 1000;
        String insert = "INSERT INTO transactions VALUES (?, 'Steve', 'blocks', 'STONE', 1, 2, 2, 'BUY', ?)";
        sql(insert, "old", System.currentTimeMillis() - 91 * day);
        sql(insert, "new", System.currentTimeMillis() - 89 * day);
        // An hour is 72000 ticks at 20 per second. So 71999 ticks prune nothing, and the next tick
        // removes the row 91 days old but keeps the one at 89.
        type("tick 71999");
        assertEquals(2, sql("SELECT COUNT(*) FROM transactions"));
        type("tick 1");
        assertEquals(1, sql("SELECT COUNT(*) FROM transactions WHERE tx_id = ?", "new"));
        assertEquals(1, sql("SELECT COUNT(*) FROM transactions"));
    }
}
