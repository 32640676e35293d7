// Stand-in for Bukkit's Inventory: numbered slots of item stacks.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    void setItem(int index, ItemStack item);

    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    ItemStack[] getStorageContents();

    void clear();

    InventoryHolder getHolder();
}
