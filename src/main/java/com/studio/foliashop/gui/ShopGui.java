package com.studio.foliashop.gui;

import com.studio.foliashop.FoliaShopPlugin;
import com.studio.foliashop.engine.Shop;
import com.studio.foliashop.engine.ShopAccess;
import com.studio.foliashop.engine.ShopItem;
import com.studio.foliashop.service.TransactionResult;
import com.studio.foliashop.service.TransactionResult.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * The shop screen: a 54-slot chest with a shop's items, the balance and a close button. Orders
 * run on TransactionService's thread; their results come back to the player's own thread, the
 * only thread that touches the player's inventory (Folia).
 */
public final class ShopGui implements Listener {

    private static final int SIZE = 54;
    private static final int BALANCE_SLOT = 45;
    private static final int CLOSE_SLOT = 49;

    private final FoliaShopPlugin plugin;
    private final MiniMessage mini = MiniMessage.miniMessage();
    /** Players whose last order is still running: one order at a time per player. */
    private final Set<String> busy = ConcurrentHashMap.newKeySet();

    public ShopGui(FoliaShopPlugin plugin) {
        this.plugin = plugin;
    }

    /** Holds the shop that a screen shows, so that a click on the screen finds its shop. */
    private static final class ShopScreen implements InventoryHolder {
        private final Shop shop;
        private Inventory inventory;

        private ShopScreen(Shop shop) {
            this.shop = shop;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    public void open(Player player, Shop shop) {
        ShopScreen screen = new ShopScreen(shop);
        screen.inventory = plugin.getServer().createInventory(screen, SIZE, mini.deserialize(shop.title()));
        draw(player, screen);
        player.openInventory(screen.inventory);
    }

    private void draw(Player player, ShopScreen screen) {
        screen.inventory.clear();
        for (ShopItem item : screen.shop.items()) {
            Material material = shownMaterial(player, item);
            if (material == null) continue;
            List<Component> lore = new ArrayList<>();
            if (item.buyPrice() > 0) {
                lore.add(mini.deserialize("<gray>Buy: <gold>$" + money(item.buyPrice()) + "</gold> (left-click: 1, shift: 64)"));
            }
            if (item.sellPrice() > 0) {
                lore.add(mini.deserialize("<gray>Sell: <gold>$" + money(item.sellPrice()) + "</gold> (right-click: 1, shift: 64)"));
            }
            if (item.isStockTracked()) {
                // No stock row yet means the item is at its max stock; a failed read, which the store
                // logs, leaves the stock line out and the screen still opens.
                try {
                    int stock = plugin.store().getStock(screen.shop.id(), item.material());
                    lore.add(mini.deserialize("<gray>Stock: " + (stock < 0 ? item.maxStock() : stock) + "/" + item.maxStock()));
                } catch (IllegalStateException readFailed) {
                }
            }
            screen.inventory.setItem(item.slot(), stack(material, null, lore));
        }
        String balance = money(plugin.economyBalance(player.getName()));
        screen.inventory.setItem(BALANCE_SLOT, stack(Material.GOLD_INGOT,
                plugin.config().message("balance", "<balance>", balance), List.of()));
        screen.inventory.setItem(CLOSE_SLOT, stack(Material.BARRIER, plugin.config().message("close"), List.of()));
    }

    private ItemStack stack(Material material, String name, List<Component> lore) {
        ItemStack stack = new ItemStack(material, 1);
        stack.editMeta(meta -> {
            if (name != null) meta.displayName(mini.deserialize(name));
            meta.lore(lore);
        });
        return stack;
    }

    /** The material of an item that the player sees; null hides an unknown material or an item the player lacks the permission for. */
    private static Material shownMaterial(Player player, ShopItem item) {
        if (item.permission() != null && !player.hasPermission(item.permission())) return null;
        return Material.matchMaterial(item.material());
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof ShopScreen screen)) return;
        // Nothing can be taken from or put into the screen while a shop is on top.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (event.getRawSlot() == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        for (ShopItem item : screen.shop.items()) {
            Material material = shownMaterial(player, item);
            if (item.slot() != event.getRawSlot() || material == null) continue;
            switch (event.getClick()) {
                case LEFT -> buy(player, screen, item, material, 1);
                case SHIFT_LEFT -> buy(player, screen, item, material, ShopAccess.MAX_QUANTITY);
                case RIGHT -> sell(player, screen, item, material, 1);
                case SHIFT_RIGHT -> sell(player, screen, item, material, ShopAccess.MAX_QUANTITY);
                default -> { }
            }
            return;
        }
    }

    private void buy(Player player, ShopScreen screen, ShopItem item, Material material, int quantity) {
        if (item.buyPrice() <= 0) return;
        if (!startOrder(player)) return;
        plugin.transactions().buy(player.getName(), screen.shop.id(), item, quantity).thenAccept(result ->
                onPlayerThread(player, screen, () -> {
                    if (result.status() == Status.OK) {
                        deliver(player, screen, item, material, result);
                    } else if (result.status() == Status.INSUFFICIENT_FUNDS) {
                        plugin.send(player, "insufficient-funds", "<total>", money(result.total()));
                    } else if (result.status() == Status.OUT_OF_STOCK) {
                        plugin.send(player, "out-of-stock");
                    } else {
                        plugin.getLogger().warning("[FoliaShop] Buy of " + item.material() + " by "
                                + player.getName() + " failed: " + result.status());
                    }
                }));
    }

    /** Puts a paid order into the inventory; what does not fit is taken out again and the whole order refunded. */
    private void deliver(Player player, ShopScreen screen, ShopItem item, Material material, TransactionResult result) {
        int quantity = result.quantity();
        int left = player.getInventory().addItem(new ItemStack(material, quantity)).values().stream()
                .mapToInt(ItemStack::getAmount).sum();
        if (left == 0) {
            plugin.send(player, "bought", "<qty>", String.valueOf(quantity), "<item>", item.material(),
                    "<total>", money(result.total()));
            return;
        }
        if (left < quantity) player.getInventory().removeItem(new ItemStack(material, quantity - left));
        plugin.transactions().refund(result.txId(), player.getName(), screen.shop.id(), item, quantity, result.total())
                .thenAccept(refunded -> player.getScheduler().run(plugin, task -> {
                    if (refunded) plugin.send(player, "refunded");
                    else plugin.getLogger().warning("[FoliaShop] Refund of order " + result.txId() + " failed.");
                    draw(player, screen);
                }, null));
    }

    private void sell(Player player, ShopScreen screen, ShopItem item, Material material, int asked) {
        if (item.sellPrice() <= 0) return;
        int held = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack != null && stack.getType() == material) held += stack.getAmount();
        }
        int quantity = Math.min(asked, held);
        if (quantity < 1 || !startOrder(player)) return;
        // The items are taken first, so they cannot be sold twice; a failed order gives them back.
        player.getInventory().removeItem(new ItemStack(material, quantity));
        plugin.transactions().sell(player.getName(), screen.shop.id(), item, quantity).thenAccept(result ->
                onPlayerThread(player, screen, () -> {
                    if (result.status() == Status.OK) {
                        plugin.send(player, "sold", "<qty>", String.valueOf(quantity), "<item>", item.material(),
                                "<total>", money(result.total()));
                    } else {
                        player.getInventory().addItem(new ItemStack(material, quantity));
                    }
                }));
    }

    private boolean startOrder(Player player) {
        if (busy.add(player.getName())) return true;
        plugin.send(player, "processing");
        return false;
    }

    /** Handles an order's result on the player's thread, ends the order and draws the screen again. */
    private void onPlayerThread(Player player, ShopScreen screen, Runnable handler) {
        player.getScheduler().run(plugin, task -> {
            busy.remove(player.getName());
            handler.run();
            draw(player, screen);
        }, () -> busy.remove(player.getName()));
    }

    private static String money(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }
}
