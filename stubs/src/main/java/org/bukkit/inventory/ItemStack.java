// Stand-in for Bukkit's ItemStack: an amount of one material, with a name and lore.
package org.bukkit.inventory;

import java.util.List;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private int amount;
    private final ItemMeta meta = new ItemMeta() {
        private Component displayName;
        private List<Component> lore;

        @Override
        public Component displayName() {
            return displayName;
        }

        @Override
        public void displayName(Component name) {
            displayName = name;
        }

        @Override
        public List<Component> lore() {
            return lore;
        }

        @Override
        public void lore(List<? extends Component> lines) {
            lore = lines == null ? null : List.copyOf(lines);
        }
    };

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * Paper returns a copy that needs setItemMeta to take effect; this stub hands out its one live
     * meta.
     */
    public ItemMeta getItemMeta() {
        return meta;
    }

    public boolean editMeta(Consumer<? super ItemMeta> consumer) {
        consumer.accept(meta);
        return true;
    }
}
