// Stand-in for Bukkit's CommandSender: who runs a command and gets the answers.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String name);

    void sendMessage(String message);
}
