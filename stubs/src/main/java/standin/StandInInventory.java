// Stand-in for the server's inventories: a chest screen or a player's slots, in stacks of up to 64.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

final class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] slots;

    StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    Component title() {
        return title;
    }

    int getSize() {
        return slots.length;
    }

    ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                    // Slots merge by material alone, ignoring name, lore and other meta, whereas
                    // Bukkit merges only similar stacks.
                    boolean fits = pass == 0 ? slots[slot] != null && slots[slot].getType() == items[i].getType()
                            : slots[slot] == null;
                    if (!fits) continue;
                    // The new stack is built from the material only, so an added item loses its
                    // meta here.
                    if (slots[slot] == null) slots[slot] = new ItemStack(items[i].getType(), 0);
                    // Every material stacks to 64 here, while Bukkit uses the item's own maximum
                    // stack size, such as 16 for eggs.
                    int put = Math.min(amount, 64 - slots[slot].getAmount());
                    slots[slot].setAmount(slots[slot].getAmount() + put);
                    amount -= put;
                }
            }
            if (amount > 0) left.put(i, new ItemStack(items[i].getType(), amount));
        }
        return left;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                if (slots[slot] == null || slots[slot].getType() != items[i].getType()) continue;
                int take = Math.min(amount, slots[slot].getAmount());
                slots[slot].setAmount(slots[slot].getAmount() - take);
                amount -= take;
                if (slots[slot].getAmount() == 0) slots[slot] = null;
            }
            if (amount > 0) left.put(i, new ItemStack(items[i].getType(), amount));
        }
        return left;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return slots.clone();
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    void describe(StandInServer server, String heading) {
        server.print(heading);
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] == null) continue;
            ItemMeta meta = slots[slot].getItemMeta();
            StringBuilder line = new StringBuilder("  " + slot + ": " + slots[slot].getType() + " x" + slots[slot].getAmount());
            if (meta.displayName() != null) line.append(" \"").append(StandInServer.plain(meta.displayName())).append('"');
            if (meta.lore() != null) meta.lore().forEach(lore -> line.append(" | ").append(StandInServer.plain(lore)));
            server.print(line.toString());
        }
    }
}
