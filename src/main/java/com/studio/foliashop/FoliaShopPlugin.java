package com.studio.foliashop;

import com.studio.foliashop.config.ConfigManager;
import com.studio.foliashop.economy.VaultEconomyPort;
import com.studio.foliashop.engine.Shop;
import com.studio.foliashop.engine.ShopAccess;
import com.studio.foliashop.gui.ShopGui;
import com.studio.foliashop.importer.ShopGuiPlusImporter;
import com.studio.foliashop.service.TransactionService;
import com.studio.foliashop.storage.SqliteTransactionStore;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.milkbowl.vault.economy.Economy;

import org.bstats.bukkit.Metrics;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * FoliaShop plugin entry point: loads the configuration, registers the commands and
 * hooks the Vault economy. Without any economy bridge installed the plugin disables itself.
 */
public final class FoliaShopPlugin extends JavaPlugin {

    private final MiniMessage mini = MiniMessage.miniMessage();

    private ConfigManager config;
    private SqliteTransactionStore store;
    private TransactionService transactions;
    private ShopGui shopGui;
    // Set by finishEnable() once an economy provider is resolved — possibly after
    // a ServiceRegisterEvent (see tryHookEconomy).
    private Economy economy;
    // Read from the bundled edition (Lite vs Pro) — see BuildConfig.
    private boolean lite;

    @Override
    public void onEnable() {
        // The edition is read once per enable. The Lite checks below use this field and do not
        // read the resource again.
        lite = BuildConfig.isLite();

        // With replace set to false, a bundled file is copied only when it is absent, so an
        // admin's edits survive restarts.
        saveResource("config.yml", false);
        saveResource("shops.yml", false);
        saveResource("messages.yml", false);

        config = new ConfigManager(getDataFolder(), getLogger());
        // The config must be loaded before validateMaterials and enforceLiteLimits, because both
        // iterate config.shops().
        config.loadAll();
        // This only warns. Shops with unknown materials stay in the map.
        validateMaterials();
        // The Lite trim edits config.shops() in place, so it has to run after loading and again
        // after every reload.
        enforceLiteLimits();

        // Commands are registered before the economy is hooked; /shop answers with
        // "economy-not-ready" until a provider is found.
        getCommand("shop").setExecutor(this::onShopCommand);
        getCommand("shopadmin").setExecutor(this::onShopAdminCommand);

        // Works with classic Vault or VaultUnlocked: any registered Economy service is used.
        tryHookEconomy();
    }

    /**
     * Resolve the Economy service now, or — if it isn't registered yet but a Vault bridge
     * is installed — wait for a {@link ServiceRegisterEvent} for it.
     */
    private void tryHookEconomy() {
        // getRegistration returns the highest-priority Economy provider currently registered, or
        // null if there is none.
        RegisteredServiceProvider<Economy> reg =
                getServer().getServicesManager().getRegistration(Economy.class);
        if (reg != null) {
            finishEnable(reg.getProvider());
            return;
        }
        // Either plugin name counts as a bridge. The plugin disables itself only when neither is
        // installed.
        boolean vaultPresent = getServer().getPluginManager().getPlugin("Vault") != null
                || getServer().getPluginManager().getPlugin("VaultUnlocked") != null;
        if (!vaultPresent) {
            // No economy bridge at all — disable.
            getLogger().severe("[FoliaShop] No economy found — install Vault (classic) or "
                    + "VaultUnlocked (https://modrinth.com/plugin/vaultunlocked) plus an economy "
                    + "plugin, then restart. Either bridge works.");
            // onDisable still runs after this, with store and transactions both null, which is why
            // it null-checks them.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Vault/VaultUnlocked installed but nothing registered yet — wait for it.
        getLogger().warning("[FoliaShop] Vault is installed but no economy provider has "
                + "registered yet — FoliaShop will activate automatically when one does.");
        // The listener stays registered after the first hook. Later Economy registrations are
        // stopped by finishEnable's guard.
        getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onServiceRegister(ServiceRegisterEvent event) {
                // Registrations of services other than Economy are ignored.
                if (event.getProvider().getService() == Economy.class) {
                    finishEnable((Economy) event.getProvider().getProvider());
                }
            }
        }, this);
    }

    /** Completes enablement once an Economy provider is actually available. Idempotent. */
    private synchronized void finishEnable(Economy provider) {
        // transactions is assigned only after the store has opened, so it marks a completed
        // enable. The method is synchronized so that two concurrent calls cannot both pass this
        // check.
        if (this.transactions != null) return; // already enabled
        this.economy = provider;

        try {
            store = new SqliteTransactionStore(getDataFolder(), getLogger());
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "[FoliaShop] Could not open SQLite store — disabling.", e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Lite always runs without dynamic pricing, whatever config.yml says. These values are
        // captured here, so a later reload does not change them.
        transactions = new TransactionService(new VaultEconomyPort(provider), store,
                lite ? false : config.dynamicPricing(), config.maxSwing());

        shopGui = new ShopGui(this);
        getServer().getPluginManager().registerEvents(shopGui, this);

        // Hourly prune of old transaction records: 20 ticks × 60 × 60 = 72,000 ticks is one hour,
        // and the first run comes an hour after enable, not at enable.
        getServer().getGlobalRegionScheduler().runAtFixedRate(this,
                task -> transactionsPrune(), 20L * 60 * 60, 20L * 60 * 60);

        // Metrics — gated by config so admins can disable.
        if (config.metricsEnabled() && config.metricsPluginId() > 0) {
            // Metrics start only when the feature is enabled and the plugin id is positive. The
            // default id of 0 skips them.
            new Metrics(this, config.metricsPluginId());
            getLogger().info("[FoliaShop] bStats metrics enabled.");
        }

        getLogger().info("[FoliaShop] v" + getPluginMeta().getVersion() + " (" + (lite ? "Lite" : "Pro")
                + ") enabled — " + config.shops().size() + " shop(s) loaded. Folia-safe, Vault-ready.");
    }

    /** Drops records older than 90 days on the async scheduler. */
    private void transactionsPrune() {
        // The cutoff is 90 days, which is 7,776,000,000 ms. That exceeds the int range, so the
        // leading 90L keeps the product in long arithmetic.
        getServer().getAsyncScheduler().runNow(this, t -> store.pruneOldTransactions(
                System.currentTimeMillis() - 90L * 24 * 60 * 60 * 1000));
    }

    private void validateMaterials() {
        for (var e : config.shops().entrySet()) {
            for (var item : e.getValue().items()) {
                if (Material.matchMaterial(item.material()) == null) {
                    getLogger().warning("[FoliaShop] Shop '" + e.getKey() + "': unknown material '"
                            + item.material() + "' — item will be hidden.");
                }
            }
        }
    }

    private void enforceLiteLimits() {
        if (!lite) return;
        if (config.shops().size() > BuildConfig.LITE_MAX_SHOPS) {
            getLogger().warning("[FoliaShop] Lite edition supports up to " + BuildConfig.LITE_MAX_SHOPS
                    + " shops — extra shops are disabled.");
            // Keep only the first N in config order.
            Set<String> keep = new HashSet<>();
            // Shops are kept in map order, which is the order of the file, so the first entries
            // survive.
            for (String id : config.shops().keySet()) {
                keep.add(id);
                // With a cap of 2, the third and later shops fall outside the kept set.
                if (keep.size() >= BuildConfig.LITE_MAX_SHOPS) break;
            }
            // retainAll on the keySet view removes the dropped entries from the backing map
            // itself.
            config.shops().keySet().retainAll(keep);
        }
    }

    @Override
    public void onDisable() {
        // The service is shut down before the store it was built on is closed.
        if (transactions != null) transactions.shutdown();
        if (store != null) store.close();
    }

    public ConfigManager config() { return config; }
    public SqliteTransactionStore store() { return store; }
    public TransactionService transactions() { return transactions; }

    /** Current balance for a player — 0 if no economy is hooked in yet. */
    public double economyBalance(String playerName) {
        // Returns 0 until an economy provider has been hooked.
        return economy == null ? 0 : economy.getBalance(playerName);
    }

    // ---- commands ----

    private boolean onShopCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can open shops.");
            return true;
        }
        // No economy hooked yet — the shop can't be used.
        if (transactions == null) {
            // This check comes before the permission check, so every player sees economy-not-ready
            // until an economy is hooked.
            send(player, "economy-not-ready");
            return true;
        }
        if (!player.hasPermission("foliashop.use")) {
            send(player, "no-permission");
            return true;
        }

        Shop shop;
        if (args.length == 0) {
            if (config.shops().isEmpty()) {
                send(player, "shop-not-found", "<shop>", "-");
                return true;
            }
            // With no argument, /shop opens the first shop in map order.
            shop = config.shops().values().iterator().next();
        } else {
            // The lookup is lower-cased, so "/shop Blocks" finds the key "blocks".
            shop = config.shop(args[0]);
            if (shop == null) {
                send(player, "shop-not-found", "<shop>", args[0]);
                return true;
            }
        }

        // Collect the player's relevant Bukkit permissions for the shop access check.
        Set<String> perms = new HashSet<>();
        // The set holds only the permissions the player actually has. foliashop.use was already
        // confirmed above.
        if (player.hasPermission("foliashop.admin")) perms.add("foliashop.admin");
        perms.add("foliashop.use");
        // The shop's own permission is added only when the shop defines one and the player holds
        // it.
        if (shop.permission() != null && player.hasPermission(shop.permission())) perms.add(shop.permission());
        if (!ShopAccess.canUseShop(perms, shop)) {
            send(player, "no-permission");
            return true;
        }
        shopGui.open(player, shop);
        return true;
    }

    private boolean onShopAdminCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("foliashop.admin")) {
            // Sent directly rather than through send(), because the sender may be the console.
            sender.sendMessage(mini.deserialize(config.message("prefix") + config.message("no-permission")));
            return true;
        }
        // Running /shopadmin with no arguments means reload.
        if (args.length == 0 || "reload".equalsIgnoreCase(args[0])) {
            // Reload re-reads the files and re-applies validation and the Lite trim. The economy
            // hook and the TransactionService are left as they are.
            config.loadAll();
            validateMaterials();
            enforceLiteLimits();
            sender.sendMessage(mini.deserialize(config.message("prefix")
                    + config.message("reloaded", "<count>", String.valueOf(config.shops().size()))));
            return true;
        }
        // /shopadmin check [path] — parse ShopGUI+ shops but merges NOTHING.
        if ("check".equalsIgnoreCase(args[0])) {
            // By default it looks in the ShopGUIPlus folder next to this plugin's data folder.
            String path = args.length > 1 ? args[1]
                    : new File(getDataFolder().getParentFile(), "ShopGUIPlus").getPath();
            File target = new File(path);
            var report = target.isDirectory()
                    ? ShopGuiPlusImporter.parseFolder(target)
                    : ShopGuiPlusImporter.parse(target);
            for (String skip : report.skipped) {
                getLogger().warning("[FoliaShop] Check skipped: " + skip);
            }
            sender.sendMessage(mini.deserialize(config.message("prefix")
                    + config.message("check-done",
                    "<count>", String.valueOf(report.shops.size()),
                    "<items>", String.valueOf(report.totalItems()),
                    "<skipped>", String.valueOf(report.skipped.size()))));
            return true;
        }
        // /shopadmin import [path] — path is a ShopGUI+ shops FOLDER or one .yml file.
        if ("import".equalsIgnoreCase(args[0])) {
            // Lite stops here, before any file is touched.
            if (lite) {
                sender.sendMessage(mini.deserialize(config.message("prefix")
                        + config.message("lite-import")));
                return true;
            }
            String path = args.length > 1 ? args[1]
                    : new File(getDataFolder().getParentFile(), "ShopGUIPlus").getPath();
            File target = new File(path);
            if (!target.exists()) {
                sender.sendMessage(mini.deserialize(config.message("prefix")
                        + config.message("import-failed", "<reason>", "not found: " + path)));
                return true;
            }
            var report = target.isDirectory()
                    ? ShopGuiPlusImporter.parseFolder(target)
                    : ShopGuiPlusImporter.parse(target);

            // The count includes imported shops that replaced an existing entry. Only a non-zero
            // count triggers writeShopsYml below.
            int merged = 0;
            for (var shop : report.shops) {
                // Keyed in lower case as loadShops keys them, so an imported shop overwrites a loaded
                // shop whose id differs only in case, and config.shop(id) finds it at once.
                config.shops().put(shop.id().toLowerCase(Locale.ROOT), shop);
                merged++;
            }
            for (String skip : report.skipped) {
                getLogger().warning("[FoliaShop] Import skipped: " + skip);
            }
            // Persist so imported shops survive restarts.
            if (merged > 0) writeShopsYml();

            sender.sendMessage(mini.deserialize(config.message("prefix")
                    + config.message("import-done", "<count>", String.valueOf(merged),
                    "<skipped>", String.valueOf(report.skipped.size()))));
            return true;
        }
        sender.sendMessage("Usage: /shopadmin <reload|check [folder-or-file]|import [folder-or-file]>");
        return true;
    }

    /** Writes all loaded shops to shops.yml in FoliaShop's format. */
    private void writeShopsYml() {
        try {
            // The file is rebuilt from the whole in-memory map and replaces its previous contents.
            File file = new File(getDataFolder(), "shops.yml");
            StringBuilder out = new StringBuilder("# FoliaShop shops — written by the ShopGUI+ importer.\nshops:\n");
            for (var shop : config.shops().values()) {
                out.append("  ").append(shop.id()).append(":\n");
                // YAML single-quoted scalars escape a quote by doubling it, so It's becomes
                // 'It''s'.
                out.append("    title: '").append(shop.title().replace("'", "''")).append("'\n");
                if (shop.permission() != null) {
                    out.append("    permission: '").append(shop.permission().replace("'", "''")).append("'\n");
                }
                out.append("    items:\n");
                for (var item : shop.items()) {
                    // The slot is quoted so it is read back as a string key, which loadShops
                    // parses with Integer.parseInt.
                    out.append("      '").append(item.slot()).append("':\n");
                    out.append("        material: ").append(item.material()).append("\n");
                    out.append("        buy-price: ").append(item.buyPrice()).append("\n");
                    out.append("        sell-price: ").append(item.sellPrice()).append("\n");
                    out.append("        max-stock: ").append(item.maxStock()).append("\n");
                    if (item.permission() != null) {
                        out.append("        permission: '").append(item.permission().replace("'", "''")).append("'\n");
                    }
                }
            }
            Files.writeString(file.toPath(), out.toString());
        } catch (Exception e) {
            // On failure the merged shops stay in memory only, until the next reload re-reads the
            // file.
            getLogger().warning("[FoliaShop] Could not write shops.yml after import: " + e.getMessage());
        }
    }

    public void send(Player player, String key, String... replacements) {
        // The prefix and the message are joined before parsing, so both go through one MiniMessage
        // deserialize.
        player.sendMessage(mini.deserialize(config.message("prefix") + config.message(key, replacements)));
    }
}
