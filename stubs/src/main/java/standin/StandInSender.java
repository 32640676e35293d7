// Stand-in for the server's console and players as command senders: every message they get is printed.
package standin;

import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;

class StandInSender implements CommandSender {
    final StandInServer server;
    private final String name;
    private final Set<String> permissions;

    StandInSender(StandInServer server, String name, Set<String> permissions) {
        this.server = server;
        this.name = name;
        this.permissions = permissions;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only listed names count here; permission defaults from plugin.yml are ignored, unlike
        // Bukkit.
        return permissions == null || permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(StandInServer.plain(message));
    }
}
