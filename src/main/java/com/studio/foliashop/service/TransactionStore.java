package com.studio.foliashop.service;

/** Persistence port for stock and the idempotent transaction ledger. */
public interface TransactionStore {

    /**
     * A negative value means no stock stored; the service then treats the item as at maxStock.
     */
    int getStock(String shopId, String material);

    void setStock(String shopId, String material, int stock);

    /** Returns true if the transaction id was already recorded (idempotent replay). */
    boolean hasTransaction(String txId);

    void recordTransaction(String txId, String playerId, String shopId, String material,
                           int quantity, double unitPrice, double total, String type);
}
