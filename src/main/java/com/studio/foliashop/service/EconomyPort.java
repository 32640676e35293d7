package com.studio.foliashop.service;

/** Abstracted economy so transactions stay testable and provider-agnostic. */
public interface EconomyPort {

    boolean hasBalance(String playerId, double amount);

    /**
     * False means no money was taken; the service reports ECONOMY_ERROR.
     */
    boolean withdraw(String playerId, double amount);

    void deposit(String playerId, double amount);

    double balance(String playerId);
}
