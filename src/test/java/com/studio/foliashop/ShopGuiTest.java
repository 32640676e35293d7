/*
 * Exercises the shop screen through the test server. It covers who may open which shop, and left
 * and shift clicks buying one or 64. It checks that refusals charge nothing and that a buy that
 * does not fit is refunded. Right clicks sell only what is held, and clicks never move items.
 */
package com.studio.foliashop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ShopGuiTest extends ServerTest {

    @Test
    void shopOpensTheAskedShopForPlayersAllowedToUseIt() throws Exception {
        write("plugins/FoliaShop/shops.yml", """
                shops:
                  blocks:
                    title: <green>Blocks
                    items:
                      10: {material: STONE, buy-price: 2, sell-price: 1}
                      11: {material: NOT_A_BLOCK, buy-price: 2}
                  vip:
                    title: VIP
                    permission: shop.vip
                    items:
                      10: {material: DIAMOND, buy-price: 100}
                """);
        start();
        // Steve opens the default shop, lists his screen, and opens it again by a differently
        // cased id. He then tries an unknown shop and the vip shop he lacks shop.vip for. The last
        // line is typed by the console.
        type("/shop", "inv", "/shop Blocks", "/shop nope", "/shop vip", "shop");
        server.await("Steve sees the screen \"Blocks\"");
        server.await("  10: STONE x1 | Buy: $2.00 (left-click: 1, shift: 64) | Sell: $1.00 (right-click: 1, shift: 64)");
        server.await("  45: GOLD_INGOT x1 \"Balance: $100.00\"");
        server.await("  49: BARRIER x1 \"Close\"");
        server.await("Steve sees the screen \"Blocks\"");
        server.await("[Steve] [FoliaShop] Shop 'nope' does not exist.");
        server.await("[Steve] [FoliaShop] You don't have permission to use this shop.");
        server.await("[CONSOLE] Only players can open shops.");
        // The unknown material on slot 11 is hidden from the screen.
        assertFalse(output().contains("11: "));
        assertFalse(output().contains("\"VIP\""));
        server.stop();

        start("--perms", "");
        type("/shop");
        server.await("[Steve] [FoliaShop] You don't have permission to use this shop.");
        server.stop();

        // foliashop.admin opens vip without shop.vip.
        start("--perms", "foliashop.use,foliashop.admin");
        type("/shop vip");
        server.await("Steve sees the screen \"VIP\"");
    }

    @Test
    void leftClickBuysOneShiftBuysAStackAndFailuresTakeNothing() throws Exception {
        start("--balance", "8000");
        // Both clicks are in one batch, so the second arrives while the first order still runs and
        // is refused as processing.
        type("/shop", "click 10 left", "click 10 left");
        server.await("Your last transaction is still processing");
        server.await("[Steve] [FoliaShop] Bought 1x STONE for $2.00.");
        type("click 10 shift_left");
        server.await("Bought 64x STONE for $128.00.");
        type("click 12 left");
        server.await("Bought 1x OAK_LOG for $8.00.");
        type("inv");
        server.await("12: OAK_LOG x1 | Buy: $8.00 (left-click: 1, shift: 64) | Sell: $4.00 (right-click: 1, shift: 64) | Stock: 511/512");
        // 8000 less $2, $128 and $8 for the log leaves 7862.
        server.await("Balance: $7862.00");
        server.await("  0: STONE x64");
        // The single stone took slot 0. So 63 of the stack filled that slot to 64, and the last
        // one went to slot 1.
        server.await("  1: STONE x1");

        type("click 14 shift_left");
        server.await("Bought 64x DIAMOND for $7680.00.");
        type("click 14 left");
        server.await("[Steve] [FoliaShop] This item is out of stock.");
        type("click 13 shift_left");
        server.await("[Steve] [FoliaShop] You need $1536.00 but your balance is too low.");
        type("inv");
        // The diamonds at $120 each cost 7680, leaving 182. The iron at $24 each would cost 1536,
        // so it was refused and nothing was charged.
        server.await("Balance: $182.00");
        assertFalse(output().contains("IRON_INGOT x64"));
    }

    @Test
    void aBuyThatDoesNotFitIsTakenOutAgainAndRefundedWhole() throws Exception {
        start("--balance", "10000");
        type("/shop");
        // Each stack of 64 stone takes a fresh storage slot, 0 to 34, at $128 each.
        for (int slot = 0; slot < 35; slot++) {
            type("click 10 shift_left");
            server.await("Bought 64x STONE");
        }
        type("click 12 left");
        server.await("Bought 1x OAK_LOG");
        // Of 64 more logs, 63 fit on the stack in the last slot and one does not.
        type("click 12 shift_left");
        server.await("[Steve] [FoliaShop] Your inventory was full, so the purchase was refunded.");
        type("inv");
        server.await("Stock: 511/512");
        // 10000 less 35 × $128 and $8 for one log is 5512. The refunded 64 logs cost nothing, and
        // the stock is back to 511.
        server.await("Balance: $5512.00");
        server.await("  35: OAK_LOG x1");
        assertEquals(1, sql("SELECT COUNT(*) FROM transactions WHERE type = ? AND quantity = ?", "REFUND", 64));
    }

    @Test
    void rightClickSellsWhatThePlayerHolds() throws Exception {
        start("--balance", "1000");
        // The first right-click finds no stone held, so nothing is sold and no order starts.
        type("/shop", "click 10 right", "click 10 shift_left");
        server.await("Bought 64x STONE for $128.00.");
        type("click 10 right");
        server.await("[Steve] [FoliaShop] Sold 1x STONE for $1.00.");
        type("click 10 shift_right");
        // Shift asks for 64 but only 63 are held, so 63 are sold; 1000 − 128 + 1 + 63 gives the
        // 936 below.
        server.await("Sold 63x STONE for $63.00.");
        type("click 10 right", "inv");
        server.await("Balance: $936.00");
        assertEquals(2, output().split("\\] Sold ").length - 1);
        assertFalse(output().substring(output().lastIndexOf("inventory of Steve:")).contains("STONE"));
    }

    @Test
    void clicksNeverMoveItemsAndTheBarrierCloses() throws Exception {
        start();
        type("/shop", "click 10 left");
        server.await("Bought 1x STONE");
        // Slot 45 is the balance, raw slot 54 is the first slot of Steve's own inventory, and 49
        // is the close button.
        type("click 45 left", "click 54 left", "click 49 left", "inv");
        server.await("Steve closes the screen");
        server.await("  0: STONE x1");
        assertFalse(output().contains(" takes "));
        assertFalse(output().contains("screen \"Block Shop\":"));
    }
}
