/* Stand-in of the Paper server's plug-in loading: reads plugin.yml, creates the main class and enables it. */
package standin;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** One server with its worlds loaded, and the plug-in it runs. */
public final class Host {
    public final Server server;
    public final File dir;
    private JavaPlugin plugin;

    private record Meta(String getName, String getVersion, String getMainClass) implements PluginMeta {
    }

    /** A server whose plug-ins keep their data under {@code <dir>/plugins/<name>/}. */
    public Host(File dir) {
        this.dir = dir;
        this.server = new Server("world", "world_nether", "world_the_end");
        Bukkit.setServer(server);
    }

    public JavaPlugin plugin() { return plugin; }

    /** A class loader for a plug-in jar, as the server gives each plug-in its own. */
    public static ClassLoader jarLoader(File jar) throws Exception {
        return new URLClassLoader(new URL[]{jar.toURI().toURL()}, Host.class.getClassLoader());
    }

    /** Reads plugin.yml from the loader, creates the main class and registers its commands and permissions. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader cl) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = cl.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml");
            yml = new Yaml().load(in);
        }
        Meta meta = new Meta(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        JavaPlugin p = (JavaPlugin) Class.forName(meta.getMainClass(), true, cl).getDeclaredConstructor().newInstance();
        p.init(server, meta, new File(dir, "plugins/" + meta.getName()));
        if (yml.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((name, v) -> {
                Object aliases = v instanceof Map<?, ?> m ? m.get("aliases") : null;
                server.registerCommand(new PluginCommand(String.valueOf(name),
                        aliases instanceof List<?> l ? (List<String>) l : List.of(), p));
            });
        }
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((name, v) -> server.getPluginManager().addPermission(String.valueOf(name),
                    v instanceof Map<?, ?> m && m.get("default") != null ? String.valueOf(m.get("default")) : "op"));
        }
        server.getPluginManager().addPlugin(p);
        p.onLoad();
        plugin = p;
        return p;
    }

    /** Enables the plug-in on the main thread; an error while enabling disables it, as the server does. */
    public void enable() throws Exception {
        server.getScheduler().sync(() -> {
            try {
                plugin.setEnabled(true);
            } catch (Throwable t) {
                server.getLogger().severe("Error occurred while enabling " + plugin.getName() + ": " + t);
                t.printStackTrace();
                server.getPluginManager().disablePlugin(plugin);
            }
            return null;
        });
    }

    /** Disables the plug-in (onDisable) on the main thread. */
    public void disable() throws Exception {
        server.getScheduler().sync(() -> {
            server.getPluginManager().disablePlugin(plugin);
            return null;
        });
    }

    public void shutdown() {
        server.shutdown();
    }
}
