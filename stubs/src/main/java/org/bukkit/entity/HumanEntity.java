// Stand-in for Bukkit's HumanEntity: a human with an inventory, a screen and its own scheduler.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public interface HumanEntity extends CommandSender {
    EntityScheduler getScheduler();

    Inventory getInventory();

    void openInventory(Inventory inventory);

    void closeInventory();
}
