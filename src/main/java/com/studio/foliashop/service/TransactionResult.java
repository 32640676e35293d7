/*
 * Immutable outcome of one shop transaction: its status, transaction id, total, quantity and unit
 * price. newTxId supplies random UUID strings that serve as ledger keys, and ok() counts an
 * idempotent replay as a success.
 */
package com.studio.foliashop.service;

import java.util.UUID;

public final class TransactionResult {

    public enum Status {
        OK,
        IDEMPOTENT_REPLAY,
        INSUFFICIENT_FUNDS,
        OUT_OF_STOCK,
        INVALID_QUANTITY,
        ECONOMY_ERROR,
        STORE_ERROR
    }

    private final Status status;
    private final String txId;
    private final double total;
    private final int quantity;
    private final double unitPrice;

    public TransactionResult(Status status, String txId, double total, int quantity, double unitPrice) {
        this.status = status;
        this.txId = txId;
        this.total = total;
        this.quantity = quantity;
        this.unitPrice = unitPrice;
    }

    public static String newTxId() {
        return UUID.randomUUID().toString();
    }

    public Status status() {
        return status;
    }

    public String txId() {
        return txId;
    }

    public double total() {
        return total;
    }

    public int quantity() {
        return quantity;
    }

    public double unitPrice() {
        return unitPrice;
    }

    /**
     * A replay counts as success so that a retried order reports success without running again.
     * Its total and unit price are 0.
     */
    public boolean ok() {
        return status == Status.OK || status == Status.IDEMPOTENT_REPLAY;
    }
}
