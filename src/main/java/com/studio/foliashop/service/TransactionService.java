/*
 * Runs buys, sells and refunds as tasks on one daemon thread, so a ledger check, stock update and
 * ledger record never interleave with another task's. Each operation clamps the quantity, checks
 * the store ledger for its id, prices the item through DynamicPricing or the item's fixed price,
 * moves money through EconomyPort, writes stock and records a ledger row. Every outcome maps to a
 * TransactionResult status. If an exception occurs after money has moved, the money movement is
 * reversed and STORE_ERROR (or false for refunds) is returned. After shutdown, new submissions are
 * rejected by the executor.
 */
package com.studio.foliashop.service;

import com.studio.foliashop.engine.DynamicPricing;
import com.studio.foliashop.engine.ShopAccess;
import com.studio.foliashop.engine.ShopItem;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Executes buy/sell transactions asynchronously. Idempotency: checking the
 * transaction id and recording the ledger row happen in the same single-threaded
 * executor, so concurrent retries of one order collapse to a single execution.
 */
public final class TransactionService {

    private final EconomyPort economy;
    private final TransactionStore store;
    private final ExecutorService executor;
    private final boolean dynamicPricing;
    private final double maxSwing;

    public TransactionService(EconomyPort economy, TransactionStore store,
                              boolean dynamicPricing, double maxSwing) {
        this.economy = economy;
        this.store = store;
        this.dynamicPricing = dynamicPricing;
        this.maxSwing = maxSwing;
        // The single worker thread keeps each hasTransaction check and its recordTransaction in
        // one uninterrupted sequence. The daemon flag means the thread does not keep the JVM
        // alive.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "FoliaShop-TX");
            thread.setDaemon(true);
            return thread;
        });
    }

    public CompletableFuture<TransactionResult> buy(String playerId, String shopId,
                                                    ShopItem item, int quantity) {
        // A fresh id never matches the ledger. buyWithId lets a caller reuse an order id, so
        // retries of that order collapse into a replay.
        return buyWithId(TransactionResult.newTxId(), playerId, shopId, item, quantity);
    }

    public CompletableFuture<TransactionResult> buyWithId(String txId, String playerId,
                                                          String shopId, ShopItem item,
                                                          int quantity) {
        return CompletableFuture.supplyAsync(() -> {
            int clampedQuantity = ShopAccess.clampQuantity(quantity);
            // A clamped quantity below 1 is rejected before the store or the economy is touched.
            if (clampedQuantity < 1) {
                return new TransactionResult(TransactionResult.Status.INVALID_QUANTITY, txId, 0.0, 0, 0.0);
            }
            double charged = 0.0;
            try {
                if (store.hasTransaction(txId)) {
                    return new TransactionResult(TransactionResult.Status.IDEMPOTENT_REPLAY, txId, 0.0, clampedQuantity, 0.0);
                }

                // -1 stands for an untracked item. For a tracked item, a negative value from
                // getStock means there is no stock row, which is treated as full. For example,
                // with maxStock 64 and no row, a buy of 10 writes 54.
                int stock = item.isStockTracked() ? store.getStock(shopId, item.material()) : -1;
                if (item.isStockTracked()) {
                    if (stock < 0) {
                        stock = item.maxStock();
                    }
                    // With 5 in stock and 8 requested, the result is OUT_OF_STOCK with a total of
                    // 0.
                    if (stock < clampedQuantity) {
                        return new TransactionResult(TransactionResult.Status.OUT_OF_STOCK, txId, 0.0, clampedQuantity, 0.0);
                    }
                }

                // Math.max feeds a stock of 0, not -1, into DynamicPricing for untracked items.
                double unitPrice = dynamicPricing
                        ? DynamicPricing.buyPrice(item.buyPrice(), Math.max(stock, 0), item.maxStock(), maxSwing)
                        : item.buyPrice();
                // The total is rounded to cents. For example, 0.333 × 3 = 0.999, times 100 is
                // 99.9, which rounds to 100, giving 1.00.
                double total = Math.round(unitPrice * clampedQuantity * 100.0) / 100.0;

                if (!economy.hasBalance(playerId, total)) {
                    return new TransactionResult(TransactionResult.Status.INSUFFICIENT_FUNDS, txId,
                            total, clampedQuantity, unitPrice);
                }
                // A failed withdraw leaves charged at 0, so nothing is deposited back.
                if (!economy.withdraw(playerId, total)) {
                    return new TransactionResult(TransactionResult.Status.ECONOMY_ERROR, txId,
                            total, clampedQuantity, unitPrice);
                }
                // charged is set only after a successful withdraw, so the catch block refunds only
                // money that was actually taken.
                charged = total;
                if (item.isStockTracked()) {
                    store.setStock(shopId, item.material(), stock - clampedQuantity);
                }
                // The ledger row is written last, after the money and stock have both changed.
                store.recordTransaction(txId, playerId, shopId, item.material(), clampedQuantity,
                        unitPrice, total, "BUY");
                return new TransactionResult(TransactionResult.Status.OK, txId, total, clampedQuantity, unitPrice);
            } catch (Exception error) {
                // A store failure after the withdrawal pays the money back, so STORE_ERROR never
                // leaves the player charged.
                if (charged > 0) {
                    economy.deposit(playerId, charged);
                }
                return new TransactionResult(TransactionResult.Status.STORE_ERROR, txId, 0.0, clampedQuantity, 0.0);
            }
        }, executor);
    }

    public CompletableFuture<TransactionResult> sell(String playerId, String shopId,
                                                     ShopItem item, int quantity) {
        // Sell always generates its own id. Unlike buy, there is no variant that accepts a
        // caller's id.
        String txId = TransactionResult.newTxId();
        return CompletableFuture.supplyAsync(() -> {
            int clampedQuantity = ShopAccess.clampQuantity(quantity);
            if (clampedQuantity < 1) {
                return new TransactionResult(TransactionResult.Status.INVALID_QUANTITY, txId, 0.0, 0, 0.0);
            }
            double paid = 0.0;
            try {
                if (store.hasTransaction(txId)) {
                    return new TransactionResult(TransactionResult.Status.IDEMPOTENT_REPLAY, txId, 0.0, clampedQuantity, 0.0);
                }

                int stock = item.isStockTracked() ? store.getStock(shopId, item.material()) : -1;
                // As in buy, a tracked item without a stock row is at maxStock, and priced so.
                if (item.isStockTracked() && stock < 0) {
                    stock = item.maxStock();
                }
                double unitPrice = dynamicPricing
                        ? DynamicPricing.sellPrice(item.sellPrice(), Math.max(stock, 0), item.maxStock(), maxSwing)
                        : item.sellPrice();
                double total = Math.round(unitPrice * clampedQuantity * 100.0) / 100.0;

                // The player is paid before stock is written. paid is then set so that a later
                // store failure can take the money back.
                economy.deposit(playerId, total);
                paid = total;
                if (item.isStockTracked()) {
                    // The result is capped at maxStock. With maxStock 64, stock 60 and 10 sold,
                    // stock becomes 64.
                    store.setStock(shopId, item.material(),
                            Math.min(item.maxStock(), stock + clampedQuantity));
                }
                store.recordTransaction(txId, playerId, shopId, item.material(), clampedQuantity,
                        unitPrice, total, "SELL");
                return new TransactionResult(TransactionResult.Status.OK, txId, total, clampedQuantity, unitPrice);
            } catch (Exception error) {
                // A store failure after the deposit takes the money back, as the caller gives the
                // items back on STORE_ERROR.
                if (paid > 0) {
                    economy.withdraw(playerId, paid);
                }
                return new TransactionResult(TransactionResult.Status.STORE_ERROR, txId, 0.0, clampedQuantity, 0.0);
            }
        }, executor);
    }

    public CompletableFuture<Boolean> refund(String orderId, String playerId, String shopId,
                                             ShopItem item, int quantity, double amount) {
        // The refund id is derived from the order id. For example, order "abc" gives "refund:abc",
        // so a second refund of the same order finds the ledger row and returns false.
        String refundTxId = "refund:" + orderId;
        return CompletableFuture.supplyAsync(() -> {
            boolean deposited = false;
            try {
                if (store.hasTransaction(refundTxId)) {
                    return false;
                }
                economy.deposit(playerId, amount);
                deposited = true;
                if (item.isStockTracked()) {
                    int stock = store.getStock(shopId, item.material());
                    if (stock < 0) {
                        stock = item.maxStock();
                    }
                    // Returned items go back into stock, capped at maxStock, and a missing stock
                    // row counts as full, just as in buy and sell.
                    store.setStock(shopId, item.material(), Math.min(item.maxStock(), stock + quantity));
                }
                store.recordTransaction(refundTxId, playerId, shopId, item.material(), quantity,
                        amount / Math.max(quantity, 1), amount, "REFUND");
                return true;
            } catch (Exception error) {
                // False means no money moved, so a deposit made before the store failed is taken back.
                if (deposited) {
                    economy.withdraw(playerId, amount);
                }
                return false;
            }
        }, executor);
    }

    public void shutdown() {
        // shutdownNow interrupts the running task and discards any queued tasks that have not
        // started.
        executor.shutdownNow();
    }
}
