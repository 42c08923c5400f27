/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.nio.charset.StandardCharsets;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/** The server: worlds, online players, plug-in services, commands, and the output everything prints to. */
public class Server {
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final List<PluginCommand> commands = new CopyOnWriteArrayList<>();
    private final List<Consumer<String>> sinks = new CopyOnWriteArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Messenger messenger = new Messenger();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final UnsafeValues unsafe = new UnsafeValues();
    private final Logger logger = createLogger("Server");

    public Server(String... worldNames) {
        for (String w : worldNames) worlds.put(w, new World(w));
    }

    /** Every line the server prints goes to each sink. */
    public void addSink(Consumer<String> sink) { sinks.add(sink); }

    public void print(String line) {
        for (Consumer<String> s : sinks) s.accept(line);
    }

    public Logger createLogger(String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                String lvl = r.getLevel() == Level.INFO ? "" : "[" + r.getLevel().getName() + "] ";
                print(lvl + "[" + name + "] " + r.getMessage());
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        return l;
    }

    public Logger getLogger() { return logger; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public Messenger getMessenger() { return messenger; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public UnsafeValues getUnsafe() { return unsafe; }
    public boolean isPrimaryThread() { return scheduler.isPrimaryThread(); }

    public World getWorld(String name) {
        synchronized (worlds) {
            return worlds.get(name);
        }
    }

    public List<World> getWorlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    /**
     * Returns a fresh copy that does not follow later joins and quits, where Bukkit returns a
     * reused view of the online players.
     */
    public synchronized Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    public synchronized Player getPlayer(UUID id) { return players.get(id); }

    public synchronized Player getPlayerExact(String name) {
        for (Player p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public Entity getEntity(UUID id) {
        for (World w : getWorlds()) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    public BlockData createBlockData(String data) { return BlockData.parse(data); }

    /** A player in offline mode: the UUID follows from the name, so a rejoin keeps it. */
    public synchronized Player addPlayer(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player p = new Player(name, id, new Location(getWorld("world"), 0.5, 64, 0.5));
        players.put(id, p);
        p.getWorld().addEntity(p);
        return p;
    }

    public synchronized void removePlayer(Player p) {
        players.remove(p.getUniqueId());
        p.setOnline(false);
        p.getWorld().removeEntity(p);
    }

    public void registerCommand(PluginCommand c) { commands.add(c); }

    /**
     * Takes the owning plug-in as well as the name, unlike Bukkit's getPluginCommand, which takes
     * only a name; it also matches command names only, not aliases.
     */
    public PluginCommand getPluginCommand(Plugin owner, String name) {
        for (PluginCommand c : commands) if (c.getPlugin() == owner && c.getName().equalsIgnoreCase(name)) return c;
        return null;
    }

    private PluginCommand find(String label) {
        for (PluginCommand c : commands)
            if (c.getName().equalsIgnoreCase(label) || c.getAliases().contains(label.toLowerCase(Locale.ROOT))) return c;
        return null;
    }

    /** Runs a command line (without its slash) as the sender; false if no such command exists. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split(" +");
        PluginCommand c = find(parts[0]);
        if (c == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        c.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    /** What a sender is offered for a partial command line; a trailing space starts a new argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand c = find(parts[0]);
        if (c == null || parts.length < 2) return List.of();
        return c.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public void shutdown() { scheduler.shutdown(); }
}
