/*
 * Runs TransactionService over StandInEconomy, wrapped in VaultEconomyPort, and a
 * SqliteTransactionStore kept in a fresh temporary folder for each test. Every service call
 * returns a future, and the test waits on it with get before checking balances, stock and the
 * ledger. The first test follows one order's life: a buy moves money, stock and a ledger row;
 * failed orders and a replayed id change nothing; a sell restocks up to the cap; and a refund pays
 * out once. The second test ties dynamic prices to the stock level. The third makes the ledger
 * insert fail and shows that no money moves.
 */
package com.studio.foliashop.service;

import static com.studio.foliashop.service.TransactionResult.Status.IDEMPOTENT_REPLAY;
import static com.studio.foliashop.service.TransactionResult.Status.INSUFFICIENT_FUNDS;
import static com.studio.foliashop.service.TransactionResult.Status.INVALID_QUANTITY;
import static com.studio.foliashop.service.TransactionResult.Status.OK;
import static com.studio.foliashop.service.TransactionResult.Status.OUT_OF_STOCK;
import static com.studio.foliashop.service.TransactionResult.Status.STORE_ERROR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.studio.foliashop.economy.VaultEconomyPort;
import com.studio.foliashop.engine.ShopItem;
import com.studio.foliashop.storage.SqliteTransactionStore;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInEconomy;

/** The service as FoliaShopPlugin builds it: Vault's port over an economy, and the SQLite store. */
class TransactionServiceTest {

    /**
     * Every player starts at 100, and all the balance checks below count from there.
     */
    private final StandInEconomy economy = new StandInEconomy(100);
    /**
     * With fixed prices this item buys at 8 and sells at 4, and its stock is capped at 10; later
     * items given -1 in that place keep fixed prices.
     */
    private final ShopItem log = new ShopItem("OAK_LOG", 0, 8, 4, 10, null);
    private SqliteTransactionStore store;
    /**
     * Kept so the ledger test can open the store's own data.db through a second connection.
     */
    private Path dir;

    @BeforeEach
    void openStore(@TempDir Path dir) throws Exception {
        this.dir = dir;
        store = new SqliteTransactionStore(dir.toFile(), Logger.getAnonymousLogger());
    }

    @AfterEach
    void closeStore() {
        store.close();
    }

    private TransactionService service(boolean dynamicPricing) {
        // The 0.25 drives the dynamic prices worked out below, for example 8 × (1 + 0.25 × 0.5) =
        // 9 at half stock.
        return new TransactionService(new VaultEconomyPort(economy), store, dynamicPricing, 0.25);
    }

    @Test
    void ordersMoveMoneyStockAndTheLedgerOnce() throws Exception {
        TransactionService service = service(true);
        // With no stock row yet the item counts as full, so each log costs 8: 100 - 16 = 84, and
        // stock drops from 10 to 8.
        TransactionResult bought = service.buy("Steve", "blocks", log, 2).get();
        assertEquals(OK, bought.status());
        assertEquals(84, economy.getBalance("Steve"));
        assertEquals(8, store.getStock("blocks", "OAK_LOG"));
        assertTrue(store.hasTransaction(bought.txId()));

        ShopItem diamond = new ShopItem("DIAMOND", 1, 500, 0, -1, null);
        assertEquals(INSUFFICIENT_FUNDS, service.buy("Steve", "blocks", diamond, 1).get().status());
        // 9 is one more than the 8 logs left in stock.
        assertEquals(OUT_OF_STOCK, service.buy("Steve", "blocks", log, 9).get().status());
        assertEquals(INVALID_QUANTITY, service.buy("Steve", "blocks", log, 0).get().status());
        // Reusing the first order's id is answered as a replay, and the two checks after it show
        // that neither money nor stock moved again.
        assertEquals(IDEMPOTENT_REPLAY, service.buyWithId(bought.txId(), "Steve", "blocks", log, 2).get().status());
        assertEquals(84, economy.getBalance("Steve"));
        assertEquals(8, store.getStock("blocks", "OAK_LOG"));

        // Five sold at stock 8 of 10 pay 4 x (1 - 0.25 x 0.8) = 3.20 each, and the stock stops at 10.
        assertEquals(16, service.sell("Steve", "blocks", log, 5).get().total());
        assertEquals(100, economy.getBalance("Steve"));
        assertEquals(10, store.getStock("blocks", "OAK_LOG"));

        // The first refund of the order pays 16 back (100 + 16 = 116); a second refund with the
        // same id is refused and pays nothing.
        assertTrue(service.refund(bought.txId(), "Steve", "blocks", log, 2, 16).get());
        assertFalse(service.refund(bought.txId(), "Steve", "blocks", log, 2, 16).get());
        assertEquals(116, economy.getBalance("Steve"));
        service.shutdown();
    }

    @Test
    void dynamicPricesMoveWithTrackedStockOnly() throws Exception {
        TransactionService service = service(true);
        store.setStock("blocks", "OAK_LOG", 5);
        // At stock 5 of 10 the buy price is 8 × (1 + 0.25 × 0.5) = 9, and the stock then falls to
        // 4.
        assertEquals(9, service.buy("Steve", "blocks", log, 1).get().unitPrice());
        // No stock row yet: the item is full, so it pays the lowest sell price.
        ShopItem diamond = new ShopItem("DIAMOND", 1, 100, 60, 64, null);
        // 60 × (1 - 0.25 × 1) = 45.
        assertEquals(45, service.sell("Steve", "blocks", diamond, 1).get().unitPrice());
        ShopItem stone = new ShopItem("STONE", 2, 2, 1, -1, null);
        // Stone has -1 where the log has 10, so its prices stay at 2 and 1 even with dynamic
        // pricing on.
        assertEquals(2, service.buy("Steve", "blocks", stone, 1).get().unitPrice());
        assertEquals(1, service.sell("Steve", "blocks", stone, 1).get().unitPrice());

        TransactionService fixed = service(false);
        // With dynamic pricing off, the log pays its listed prices, even though the shared store
        // now holds 4 logs.
        assertEquals(8, fixed.buy("Steve", "blocks", log, 1).get().unitPrice());
        assertEquals(4, fixed.sell("Steve", "blocks", log, 1).get().unitPrice());
        service.shutdown();
        fixed.shutdown();
    }

    @Test
    void anOrderWhoseLedgerRowCannotBeWrittenMovesNoMoney() throws Exception {
        // A second connection adds a trigger that aborts every insert into the transactions table,
        // so only the ledger write fails.
        try (Connection other = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("data.db"))) {
            other.createStatement().execute("CREATE TRIGGER full BEFORE INSERT ON transactions "
                    + "BEGIN SELECT RAISE(ABORT, 'disk full'); END");
        }
        TransactionService service = service(false);
        // Buy, sell and refund each fail at the ledger, and the balance stays at the starting 100.
        assertEquals(STORE_ERROR, service.buy("Steve", "blocks", log, 1).get().status());
        assertEquals(STORE_ERROR, service.sell("Steve", "blocks", log, 1).get().status());
        assertFalse(service.refund("order", "Steve", "blocks", log, 1, 8).get());
        assertEquals(100, economy.getBalance("Steve"));
        service.shutdown();
    }
}
