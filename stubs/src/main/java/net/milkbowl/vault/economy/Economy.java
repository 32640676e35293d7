// Stand-in for Vault's Economy: the balance of a player, by name.
package net.milkbowl.vault.economy;

public interface Economy {
    double getBalance(String playerName);

    boolean has(String playerName, double amount);

    EconomyResponse withdrawPlayer(String playerName, double amount);

    EconomyResponse depositPlayer(String playerName, double amount);
}
