// Stand-in for Bukkit's Material: the materials that FoliaShop's shops, screen and tests name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    STONE, COBBLESTONE, DIRT, OAK_LOG, IRON_INGOT, GOLD_INGOT, DIAMOND, BREAD, BARRIER;

    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        try {
            return valueOf(key);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
