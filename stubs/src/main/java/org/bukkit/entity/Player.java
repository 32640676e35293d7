// Stand-in for Bukkit's Player: a player who is online.
package org.bukkit.entity;

public interface Player extends HumanEntity {
}
