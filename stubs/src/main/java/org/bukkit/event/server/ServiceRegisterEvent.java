// Stand-in for Bukkit's ServiceRegisterEvent: a service provider was registered.
package org.bukkit.event.server;

import org.bukkit.event.Event;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Bukkit's version extends ServiceEvent and has a handler list; this one extends Event directly.
 */
public class ServiceRegisterEvent extends Event {
    private final RegisteredServiceProvider<?> provider;

    public ServiceRegisterEvent(RegisteredServiceProvider<?> provider) {
        this.provider = provider;
    }

    public RegisteredServiceProvider<?> getProvider() {
        return provider;
    }
}
