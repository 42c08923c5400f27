/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;

public interface Plugin {
    String getName();
    Logger getLogger();
    boolean isEnabled();
    File getDataFolder();
    Server getServer();
    PluginMeta getPluginMeta();
}
