// Stand-in for an economy plug-in behind Vault: balances in memory by player name, each starting at one given balance.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

public final class StandInEconomy implements Economy {
    private final Map<String, Double> balances = new ConcurrentHashMap<>();
    private final double startBalance;

    public StandInEconomy(double startBalance) {
        this.startBalance = startBalance;
    }

    @Override
    public double getBalance(String playerName) {
        return balances.getOrDefault(playerName, startBalance);
    }

    @Override
    public boolean has(String playerName, double amount) {
        return getBalance(playerName) >= amount;
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(String playerName, double amount) {
        // Vault's responses also carry the amount, the new balance and an error message; these
        // carry only success or failure.
        if (amount > getBalance(playerName)) return new EconomyResponse(ResponseType.FAILURE);
        balances.put(playerName, getBalance(playerName) - amount);
        return new EconomyResponse(ResponseType.SUCCESS);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(String playerName, double amount) {
        balances.put(playerName, getBalance(playerName) + amount);
        return new EconomyResponse(ResponseType.SUCCESS);
    }
}
