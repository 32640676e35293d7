// Stand-in for the one online player: permissions, 36 inventory slots, the open screen, clicks and the player's scheduler.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.Set;
import java.util.function.Consumer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

final class StandInPlayer extends StandInSender implements Player, EntityScheduler {
    private final StandInInventory inventory = new StandInInventory(null, 36, null);
    private StandInInventory screen;

    StandInPlayer(StandInServer server, String name, Set<String> permissions) {
        super(server, name, permissions);
    }

    @Override
    public EntityScheduler getScheduler() {
        return this;
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return server.runOnServerThread(plugin, task);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public void openInventory(Inventory inventory) {
        // Unlike Bukkit, opening and closing here fire no InventoryOpenEvent or
        // InventoryCloseEvent.
        screen = (StandInInventory) inventory;
        server.print(getName() + " sees the screen \"" + StandInServer.plain(screen.title()) + "\"");
    }

    @Override
    public void closeInventory() {
        screen = null;
        server.print(getName() + " closes the screen");
    }

    void click(int rawSlot, ClickType click) {
        if (screen == null) {
            server.print(getName() + " has no screen open");
            return;
        }
        StandInInventory top = screen;
        InventoryClickEvent event = new InventoryClickEvent(this, top, rawSlot, click);
        server.callEvent(event);
        StandInInventory clicked = rawSlot < top.getSize() ? top : inventory;
        int slot = clicked == top ? rawSlot : rawSlot - top.getSize();
        if (!event.isCancelled() && clicked.getItem(slot) != null) {
            server.print(getName() + " takes " + clicked.getItem(slot).getType() + " from slot " + rawSlot);
            clicked.setItem(slot, null);
        }
    }

    void describe() {
        if (screen != null) screen.describe(server, "screen \"" + StandInServer.plain(screen.title()) + "\":");
        inventory.describe(server, "inventory of " + getName() + ":");
    }
}
