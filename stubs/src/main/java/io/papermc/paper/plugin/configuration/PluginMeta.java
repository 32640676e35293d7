// Stand-in for Paper's PluginMeta: what a plug-in says of itself.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}
