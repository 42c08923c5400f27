/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
    String getMainClass();
}
