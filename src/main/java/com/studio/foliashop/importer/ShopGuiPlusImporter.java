/*
 * Converts shop definitions read with Bukkit's YamlConfiguration into Shop objects and collects
 * them in an ImportReport, along with a readable reason for each shop or slot it leaves out.
 * parseFolder reads the per-shop files in a shops subfolder and then a single shops.yml. Both
 * parseShopFile and parse load YAML and pass each shop section to parseShopSection, which builds
 * each slot through parseItem. YAML load failures, and IllegalArgumentExceptions from the Shop and
 * ShopItem constructors, become skipped entries instead of being thrown. One report instance is
 * shared across all files of a folder import.
 */
package com.studio.foliashop.importer;

import com.studio.foliashop.engine.Shop;
import com.studio.foliashop.engine.ShopItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Read-only migration helper: converts ShopGUI+ shop definitions into
 * FoliaShop {@link Shop}s. It never writes files — ShopGUI+ stays untouched.
 * Unsupported constructs are reported, not silently dropped.
 */
public final class ShopGuiPlusImporter {

    private ShopGuiPlusImporter() {
    }

    /**
     * Both lists are public and mutable, and the parse methods fill them in place. Callers read
     * shops for the results and skipped for every reason something was left out.
     */
    public static final class ImportReport {
        public final List<Shop> shops = new ArrayList<>();
        public final List<String> skipped = new ArrayList<>();

        /**
         * Counts only the items of shops that were accepted, so slots reported in skipped are
         * never included.
         */
        public int totalItems() {
            int count = 0;
            for (Shop shop : shops) {
                count += shop.items().size();
            }
            return count;
        }
    }

    /**
     * Imports a whole ShopGUI+ folder: every {@code shops/*.yml} (per-file
     * layout) plus a legacy {@code shops.yml} if present.
     * ShopGUI+'s own files are never modified.
     */
    public static ImportReport parseFolder(File dataFolder) {
        ImportReport report = new ImportReport();
        // A null argument still yields a message, because string concatenation prints "null".
        if (dataFolder == null || !dataFolder.isDirectory()) {
            report.skipped.add("Not a ShopGUI+ folder: " + dataFolder);
            return report;
        }
        File shopsDir = new File(dataFolder, "shops");
        if (shopsDir.isDirectory()) {
            // The suffix test is case-insensitive, so "Tools.YML" is accepted. listFiles may
            // return null on an I/O error, which is why the next check exists.
            File[] files = shopsDir.listFiles((dir, name) ->
                    name.toLowerCase(Locale.ROOT).endsWith(".yml"));
            if (files != null) {
                for (File file : files) {
                    // Every accepted name ends with four suffix characters, so cutting them is
                    // always in range. For example, "tools.yml" gives the id "tools", and the base
                    // name keeps its original case.
                    String id = file.getName().substring(0, file.getName().length() - 4);
                    parseShopFile(file, id, report);
                }
            }
        }
        // The single-file layout is parsed into its own report and then merged in, so its shops
        // and messages follow those from the shops folder.
        File legacy = new File(dataFolder, "shops.yml");
        if (legacy.isFile()) {
            ImportReport legacyReport = parse(legacy);
            report.shops.addAll(legacyReport.shops);
            report.skipped.addAll(legacyReport.skipped);
        }
        // The fallback message is added only when neither layout produced a shop or a skip reason.
        if (report.shops.isEmpty() && report.skipped.isEmpty()) {
            report.skipped.add("No shops found in " + dataFolder
                    + " (expected shops/*.yml or shops.yml).");
        }
        return report;
    }

    /** One ShopGUI+ per-shop file: the shop definition IS the root section. */
    public static void parseShopFile(File file, String shopId, ImportReport report) {
        // Any load exception is caught and recorded against the shop id and file name, so one bad
        // file does not stop the rest of the folder.
        YamlConfiguration root = new YamlConfiguration();
        try {
            root.load(file);
        } catch (Exception error) {
            report.skipped.add("Shop '" + shopId + "': could not parse "
                    + file.getName() + ": " + error.getMessage());
            return;
        }
        // The whole file root is treated as the shop, unlike parse, which looks for shops under a
        // "shops" key.
        parseShopSection(shopId, root, report);
    }

    /** Parses a legacy ShopGUI+ {@code shops.yml} (shops are keys under {@code shops:}). */
    public static ImportReport parse(File yamlFile) {
        ImportReport report = new ImportReport();
        YamlConfiguration root = new YamlConfiguration();
        try {
            root.load(yamlFile);
        } catch (Exception error) {
            report.skipped.add("Could not parse file: " + error.getMessage());
            return report;
        }

        ConfigurationSection shopsSection = root.getConfigurationSection("shops");
        if (shopsSection == null) {
            report.skipped.add("No 'shops:' section found in ShopGUI+ config.");
            return report;
        }

        // getKeys(false) returns only the direct children of the section, and each of those is one
        // shop id.
        for (String shopId : shopsSection.getKeys(false)) {
            ConfigurationSection section = shopsSection.getConfigurationSection(shopId);
            if (section == null) {
                report.skipped.add("Shop '" + shopId + "': not a section, skipped.");
                continue;
            }
            parseShopSection(shopId, section, report);
        }
        return report;
    }

    private static void parseShopSection(String shopId, ConfigurationSection section,
                                         ImportReport report) {
        // The title comes from "name", then "title", then the shop id. For example, a section with
        // only title: Tools gets "Tools".
        String title = section.getString("name", section.getString("title", shopId));
        ConfigurationSection itemsSection = section.getConfigurationSection("items");
        if (itemsSection == null) {
            report.skipped.add("Shop '" + shopId + "': no items, skipped.");
            return;
        }

        List<ShopItem> items = new ArrayList<>();
        // Slots are visited in key order. items.size() is passed as the fallback slot, so a
        // non-numeric key that follows two accepted items gets slot 2.
        for (String slotKey : itemsSection.getKeys(false)) {
            ConfigurationSection slot = itemsSection.getConfigurationSection(slotKey);
            if (slot == null) {
                report.skipped.add("Shop '" + shopId + "' slot " + slotKey + ": not a section.");
                continue;
            }
            ShopItem item = parseItem(shopId, slotKey, slot, items.size(), report);
            if (item != null) {
                items.add(item);
            }
        }

        if (items.isEmpty()) {
            report.skipped.add("Shop '" + shopId + "': no importable items.");
            return;
        }
        try {
            // A constructor rejection is recorded as a skip reason, so the shop's already-parsed
            // items are dropped along with it.
            report.shops.add(new Shop(shopId, title, null, items));
        } catch (IllegalArgumentException error) {
            report.skipped.add("Shop '" + shopId + "': " + error.getMessage());
        }
    }

    private static ShopItem parseItem(String shopId, String slotKey,
                                      ConfigurationSection slot, int fallbackSlot,
                                      ImportReport report) {
        // A missing type counts as "item", and the comparison ignores case.
        String type = slot.getString("type", "item");
        if (!"item".equalsIgnoreCase(type)) {
            report.skipped.add("Shop '" + shopId + "' slot " + slotKey
                    + ": type '" + type + "' is not a sellable item.");
            return null;
        }
        String material = slot.getString("item", null);
        if (material == null || material.isBlank()) {
            report.skipped.add("Shop '" + shopId + "' slot " + slotKey
                    + ": missing item material.");
            return null;
        }

        int targetSlot;
        try {
            // A numeric key is used directly as the slot (for example "13" becomes 13). Any other
            // key falls back to the running item count.
            targetSlot = Integer.parseInt(slotKey);
        } catch (NumberFormatException ignored) {
            targetSlot = fallbackSlot;
        }

        // -1 marks a missing price. A slot is skipped only when both prices are missing.
        double buy = slot.getDouble("buy-price", -1);
        double sell = slot.getDouble("sell-price", -1);
        if (buy < 0 && sell < 0) {
            report.skipped.add("Shop '" + shopId + "' slot " + slotKey
                    + ": no buy-price or sell-price set.");
            return null;
        }
        try {
            // A missing price is raised to 0. For example, a slot with only sell-price 5 becomes
            // buy 0 and sell 5.
            return new ShopItem(material, targetSlot, Math.max(0, buy), Math.max(0, sell),
                    -1, null);
        } catch (IllegalArgumentException error) {
            report.skipped.add("Shop '" + shopId + "' slot " + slotKey
                    + ": " + error.getMessage());
            return null;
        }
    }

}
