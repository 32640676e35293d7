// Stand-in for Bukkit's ClickType: the mouse clicks that a player can make on a screen.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT
}
