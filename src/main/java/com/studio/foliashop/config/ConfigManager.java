/*
 * Holds plugin settings, the shop table and the message strings, all read from YAML files in the
 * data folder. The constructor only seeds default messages; loadAll reads config.yml, shops.yml
 * and messages.yml into fields that the accessors expose. The shops map returned by shops() is
 * live, so edits by callers (imports, the Lite limit) change what shop(id) and later reads see
 * until the next load clears it. When a file is missing or will not parse, the affected values
 * keep their defaults or prior contents, or fall back to the example shop.
 */
package com.studio.foliashop.config;

import com.studio.foliashop.engine.Shop;
import com.studio.foliashop.engine.ShopItem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads config.yml (plugin settings), shops.yml (the shop definitions), and
 * messages.yml (MiniMessage strings).
 *
 * Config-file parsing never throws out of load — a missing or corrupt file
 * falls back to the built-in defaults.
 */
public final class ConfigManager {

    private final File dataFolder;
    private final Logger logger;

    /**
     * Field initialisers match the getBoolean/getDouble/getInt defaults in loadConfig, so a
     * missing key and a missing file give the same values.
     */
    private boolean dynamicPricing = true;
    private double maxSwing = 0.25;
    private boolean metricsEnabled = false;
    private int metricsPluginId = 0;

    /**
     * Keyed by lower-cased id in file order; the first entry is the shop /shop opens with no
     * argument, and the Lite limit keeps the leading entries.
     */
    private final Map<String, Shop> shops = new LinkedHashMap<>();
    /**
     * Never cleared, so on reload a key removed from messages.yml keeps its previous value rather
     * than reverting to the default.
     */
    private final Map<String, String> messages = new LinkedHashMap<>();

    public ConfigManager(File dataFolder, Logger logger) {
        this.dataFolder = dataFolder;
        this.logger = logger;
        // Seeded here so message() has text even before loadAll runs or when messages.yml is
        // absent.
        loadMessagesDefaults();
    }

    public void loadAll() {
        // Settings are only overwritten on a successful parse, so a reload with a broken
        // config.yml keeps the values from the last good load.
        loadConfig();
        loadShops();
        loadMessages();
    }

    private void loadConfig() {
        YamlConfiguration y = loadLenient(new File(dataFolder, "config.yml"));
        if (y == null) {
            logger.warning("[FoliaShop] config.yml missing/corrupt — using defaults.");
            return;
        }
        dynamicPricing = y.getBoolean("dynamic-pricing.enabled", true);
        maxSwing = y.getDouble("dynamic-pricing.max-swing", 0.25);
        metricsEnabled = y.getBoolean("metrics.enabled", false);
        metricsPluginId = y.getInt("metrics.bstats-plugin-id", 0);
    }

    private void loadShops() {
        // Cleared first so shops deleted from the file disappear on reload; shops put into the map
        // at runtime are lost here unless they were written back to shops.yml.
        shops.clear();
        YamlConfiguration y = loadLenient(new File(dataFolder, "shops.yml"));
        if (y == null) {
            logger.warning("[FoliaShop] shops.yml missing/corrupt — loading example shop.");
            shops.put("blocks", defaultShop());
            return;
        }
        ConfigurationSection shopsSec = y.getConfigurationSection("shops");
        if (shopsSec == null) {
            logger.warning("[FoliaShop] shops.yml has no 'shops:' section — loading example shop.");
            shops.put("blocks", defaultShop());
            return;
        }
        // Only direct children of "shops" are shop ids; deeper keys belong to each shop's own
        // section.
        for (String id : shopsSec.getKeys(false)) {
            ConfigurationSection s = shopsSec.getConfigurationSection(id);
            // A scalar value under "shops" has no section and is silently ignored.
            if (s == null) continue;
            String title = s.getString("title", id);
            String perm = s.getString("permission", null);
            List<ShopItem> items = new ArrayList<>();
            ConfigurationSection itemsSec = s.getConfigurationSection("items");
            if (itemsSec != null) {
                for (String slotKey : itemsSec.getKeys(false)) {
                    ConfigurationSection it = itemsSec.getConfigurationSection(slotKey);
                    if (it == null) continue;
                    try {
                        String material = it.getString("material", null);
                        // Items without a material are dropped without a warning.
                        if (material == null) continue;
                        int slot;
                        try {
                            slot = Integer.parseInt(slotKey);
                        } catch (NumberFormatException n) {
                            // A non-numeric slot key takes the count of items added so far, e.g.
                            // keys '0' then 'extra' give 'extra' slot 1.
                            slot = items.size();
                        }
                        // Missing prices default to 0, a missing max-stock to -1 and a missing
                        // permission to null; an IllegalArgumentException from the item skips only
                        // that item.
                        items.add(new ShopItem(material, slot,
                                it.getDouble("buy-price", 0),
                                it.getDouble("sell-price", 0),
                                it.getInt("max-stock", -1),
                                it.getString("permission", null)));
                    } catch (IllegalArgumentException e) {
                        logger.warning("[FoliaShop] Skipping bad item '" + slotKey + "' in shop '"
                                + id + "': " + e.getMessage());
                    }
                }
            }
            try {
                // The map key is lower-cased while the Shop keeps the id as written, so two ids
                // differing only in case leave just the later one.
                shops.put(id.toLowerCase(Locale.ROOT), new Shop(id, title, perm, items));
            } catch (IllegalArgumentException e) {
                logger.warning("[FoliaShop] Skipping bad shop '" + id + "': " + e.getMessage());
            }
        }
        // Also reached when every shop was rejected, so the map is never left empty after a load.
        if (shops.isEmpty()) {
            logger.warning("[FoliaShop] No valid shops in shops.yml — loading example shop.");
            shops.put("blocks", defaultShop());
        }
    }

    /** The example shop — also the fallback when shops.yml is unusable. */
    public static Shop defaultShop() {
        List<ShopItem> items = new ArrayList<>();
        // Arguments are material, slot, buy price, sell price, max stock, permission; stock -1 is
        // used for the unlimited entries here.
        items.add(new ShopItem("STONE", 10, 2, 1, -1, null));
        items.add(new ShopItem("COBBLESTONE", 11, 2, 1, -1, null));
        items.add(new ShopItem("OAK_LOG", 12, 8, 4, 512, null));
        items.add(new ShopItem("IRON_INGOT", 13, 24, 12, 256, null));
        items.add(new ShopItem("DIAMOND", 14, 120, 60, 64, null));
        items.add(new ShopItem("BREAD", 15, 6, 3, -1, null));
        return new Shop("blocks", "Block Shop", null, items);
    }

    private void loadMessagesDefaults() {
        messages.put("prefix", "<gold>[FoliaShop]</gold> ");
        messages.put("no-permission", "<red>You don't have permission to use this shop.</red>");
        messages.put("economy-not-ready", "<red>The shop is not ready yet: no economy has registered.</red>");
        messages.put("shop-not-found", "<red>Shop '<shop>' does not exist.</red>");
        messages.put("bought", "<green>Bought <white><qty>x <item></white> for <gold>$<total></gold>.</green>");
        messages.put("sold", "<green>Sold <white><qty>x <item></white> for <gold>$<total></gold>.</green>");
        messages.put("insufficient-funds", "<red>You need <gold>$<total></gold> but your balance is too low.</red>");
        messages.put("out-of-stock", "<red>This item is out of stock.</red>");
        messages.put("processing", "<yellow>Your last transaction is still processing — one moment.</yellow>");
        messages.put("refunded", "<yellow>Your inventory was full, so the purchase was refunded.</yellow>");
        messages.put("reloaded", "<green>FoliaShop config reloaded: <white><count> shops</white> loaded.</green>");
        messages.put("import-done", "<green>Imported <white><count> shops</white> from ShopGUI+ (<skipped> entries skipped — see console).</green>");
        messages.put("check-done", "<green>ShopGUI+ check: <white><count> shops, <items> items</white> would import cleanly (<skipped> entries would be skipped — see console).</green>");
        messages.put("import-failed", "<red>Import failed: <reason></red>");
        messages.put("lite-limit", "<red>FoliaShop Lite supports up to 2 shops. Upgrade to Pro for unlimited shops.</red>");
        messages.put("lite-import", "<red>The ShopGUI+ importer is a Pro feature.</red>");
        messages.put("balance", "<gray>Balance: <gold>$<balance></gold></gray>");
        messages.put("close", "<red>Close</red>");
    }

    private void loadMessages() {
        YamlConfiguration y = loadLenient(new File(dataFolder, "messages.yml"));
        if (y == null) return;
        // Only top-level keys are read; a null value leaves the default or previous text in place,
        // and keys absent from the defaults are added as new messages.
        for (String key : y.getKeys(false)) {
            String val = y.getString(key);
            if (val != null) messages.put(key, val);
        }
    }

    /** Reads a YAML file, returning null (never throwing) if it's missing or corrupt. */
    public static YamlConfiguration loadLenient(File file, Logger log) {
        // A missing file returns null without logging, while a parse failure logs the reason when
        // a logger is given.
        if (!file.exists()) return null;
        try {
            YamlConfiguration y = new YamlConfiguration();
            y.load(file);
            return y;
        } catch (Exception e) {
            if (log != null) {
                log.warning("[FoliaShop] Could not parse " + file.getName() + ": " + e.getMessage());
            }
            return null;
        }
    }

    private YamlConfiguration loadLenient(File file) {
        return loadLenient(file, logger);
    }

    public boolean dynamicPricing() { return dynamicPricing; }
    public double maxSwing() { return maxSwing; }
    public boolean metricsEnabled() { return metricsEnabled; }
    public int metricsPluginId() { return metricsPluginId; }

    public Map<String, Shop> shops() { return shops; }

    public Shop shop(String id) {
        // Lower-cases the id the same way loadShops builds the keys, so lookups ignore case; a
        // null id gives null.
        return id == null ? null : shops.get(id.toLowerCase(Locale.ROOT));
    }

    /** A MiniMessage string by key, or a visible placeholder if missing. */
    public String message(String key) {
        // Falls back to red text naming the key, so a missing entry shows up in chat instead of
        // sending an empty line.
        return messages.getOrDefault(key, "<red>Missing message: " + key + "</red>");
    }

    public String message(String key, String... replacements) {
        String msg = message(key);
        // Replacements come as token/value pairs and String.replace swaps every occurrence; an
        // unpaired trailing argument is ignored, and later pairs act on text already changed by
        // earlier ones.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            msg = msg.replace(replacements[i], replacements[i + 1]);
        }
        return msg;
    }
}
