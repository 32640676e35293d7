/*
 * Adapts the shop's economy calls to the hooked Vault economy, passing the player name straight
 * through as the account key.
 */
package com.studio.foliashop.economy;

import com.studio.foliashop.service.EconomyPort;

import net.milkbowl.vault.economy.Economy;

/** The shop's economy port over the Vault economy that the plugin hooked, by player name. */
public final class VaultEconomyPort implements EconomyPort {

    private final Economy economy;

    public VaultEconomyPort(Economy economy) {
        this.economy = economy;
    }

    @Override
    public boolean hasBalance(String playerId, double amount) {
        return economy.has(playerId, amount);
    }

    @Override
    public boolean withdraw(String playerId, double amount) {
        // Success is read from the transaction response, so a refused withdrawal comes back as
        // false.
        return economy.withdrawPlayer(playerId, amount).transactionSuccess();
    }

    @Override
    public void deposit(String playerId, double amount) {
        // The response is dropped, so a failed deposit is not reported.
        economy.depositPlayer(playerId, amount);
    }

    @Override
    public double balance(String playerId) {
        return economy.getBalance(playerId);
    }
}
