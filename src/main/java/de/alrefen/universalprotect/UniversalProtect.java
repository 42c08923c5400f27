/*
 * Bootstraps the plugin: onEnable settles the database engine, keeping SQLite when legacy files
 * are found, then loads settings and the blacklist and opens the DatabaseManager. It builds the
 * rollback, migration, logging and network modules on that database, registers the up command, two
 * listeners and the API service, and schedules blacklist reloads and optional auto-purging. Other
 * modules reach shared state through the accessors: the inspecting and alert player sets and the
 * consumerActive flag. onDisable unregisters the API and network, cancels tasks and only then
 * closes the database.
 */
package de.alrefen.universalprotect;

import de.alrefen.universalprotect.api.UniversalProtectAPI;

import java.io.File;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Plugin entry point - wires the modules, registers listeners/command/network channels and the API service. */
public final class UniversalProtect extends JavaPlugin {

    /**
     * Concurrent key sets of player UUIDs, so they can be read and changed from more than one
     * thread without extra locking.
     */
    private final Set<UUID> inspecting = ConcurrentHashMap.newKeySet();
    private final Set<UUID> alerts = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so a change made on one thread is seen by the others.
     */
    private volatile boolean consumerActive = true;

    private final Settings settings = new Settings();
    private Blacklist blacklist;
    private DatabaseManager db;
    private RollbackEngine rollback;
    private Migrator migrator;
    private ActionLogger actionLogger;
    private NetworkHandler network;
    private UniversalProtectAPI api;

    @Override
    public void onEnable() {
        // An existing SQLite database without a configured database type keeps using SQLite.
        // Runs before saveDefaultConfig() writes config.yml.
        boolean legacySqlite = detectLegacySqlite();

        saveDefaultConfig();
        // Registering defaults and then enabling copyDefaults makes the following saveConfig write
        // any missing keys into an existing config.yml.
        Settings.registerDefaults(getConfig());
        getConfig().options().copyDefaults(true);
        if (legacySqlite) {
            // Writing the engine explicitly means the saved config sets database.type, so
            // detectLegacySqlite returns false on later startups and the choice no longer depends
            // on the files present.
            getConfig().set("database.type", "sqlite");
            getLogger().info("Existing SQLite database found - continuing with SQLite. "
                    + "Switch to DuckDB live with: /up migrate-db duckdb (console).");
        }
        saveConfig();
        settings.load(this);

        blacklist = new Blacklist(getDataFolder());
        blacklist.load();

        DbType dbType = DbType.parse(getConfig().getString("database.type", "duckdb"));
        // parse yields null for a name it does not know, which falls back to DuckDB here.
        if (dbType == null) {
            getLogger().warning("Unknown database.type, falling back to duckdb.");
            dbType = DbType.DUCKDB;
        }
        try {
            db = new DatabaseManager(this, dbType);
        } catch (Throwable t) {
            // Throwable also covers linkage errors such as UnsatisfiedLinkError.
            getLogger().severe("Could not open the " + dbType.id() + " database: " + t);
            t.printStackTrace();
            // The plugin is disabled and onEnable returns before any module is built, which is why
            // onDisable null-checks each field.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        getLogger().info("Using database engine: " + dbType.id());
        rollback = new RollbackEngine(this, db);
        migrator = new Migrator(this, db);
        actionLogger = new ActionLogger(this);
        network = new NetworkHandler(this);
        // Channels are only registered when networking is enabled, while onDisable unregisters
        // whenever a NetworkHandler exists.
        if (settings.networking()) {
            network.register();
        }

        CommandHandler handler = new CommandHandler(this);
        PluginCommand cmd = getCommand("up");
        // getCommand returns null when the command is not declared in plugin.yml, and the command
        // is then simply left unwired.
        if (cmd != null) {
            cmd.setExecutor(handler);
            cmd.setTabCompleter(handler);
        }

        getServer().getPluginManager().registerEvents(actionLogger, this);
        getServer().getPluginManager().registerEvents(new InspectorListener(this), this);

        api = new UniversalProtectAPI(this);
        getServer().getServicesManager().register(UniversalProtectAPI.class, api, this, ServicePriority.Normal);

        // record the players who are already online
        for (Player p : Bukkit.getOnlinePlayers()) db.playerSeen(p.getUniqueId(), p.getName());

        // blacklist hot-reload every 10s
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> blacklist.reloadIfChanged(), 200L, 200L);

        int autoPurge = settings.autoPurgeDays();
        // The first purge runs 600 ticks (30 s at 20 ticks per second) after startup and then
        // every 1,728,000 ticks (24 h). The repeating task re-reads autoPurgeDays, so a reload
        // changes the retention, but whether the tasks exist at all is decided only at enable
        // time.
        if (autoPurge > 0) {
            Bukkit.getScheduler().runTaskLaterAsynchronously(this, () -> db.autoPurge(autoPurge), 600L);
            Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> db.autoPurge(settings.autoPurgeDays()),
                    20L * 60 * 60 * 24, 20L * 60 * 60 * 24);
        }

        getLogger().info("UniversalProtect " + getPluginMeta().getVersion() + " enabled.");
    }

    @Override
    public void onDisable() {
        if (api != null) getServer().getServicesManager().unregister(api);
        if (network != null) network.unregister();
        // Tasks are cancelled before the database closes, so no scheduled purge or reload runs
        // against a closed connection.
        getServer().getScheduler().cancelTasks(this);
        if (db != null) db.close();
    }

    /** True if a database.db exists without a database.duckdb beside it and config.yml is missing
     *  or does not set a database type. */
    private boolean detectLegacySqlite() {
        File cfg = new File(getDataFolder(), "config.yml");
        File sqlite = new File(getDataFolder(), "database.db");
        File duck = new File(getDataFolder(), "database.duckdb");
        // Example: database.db present, no database.duckdb and no config.yml gives true; if
        // database.duckdb also exists the result is false.
        if (!sqlite.isFile() || duck.exists()) return false;
        if (!cfg.isFile()) return true;
        return !YamlConfiguration.loadConfiguration(cfg).isSet("database.type");
    }

    /** Reloads the configuration and plugin data. */
    public void reload() {
        reloadConfig();
        Settings.registerDefaults(getConfig());
        settings.load(this);
        blacklist.load();
    }

    public Settings settings() { return settings; }
    public Blacklist blacklist() { return blacklist; }
    public DatabaseManager db() { return db; }
    public RollbackEngine rollback() { return rollback; }
    public Migrator migrator() { return migrator; }
    public ActionLogger actionLogger() { return actionLogger; }
    public NetworkHandler network() { return network; }
    public boolean isConsumerActive() { return consumerActive; }
    public void setConsumerActive(boolean active) { this.consumerActive = active; }

    public Set<UUID> getInspectingPlayers() { return inspecting; }
    public Set<UUID> getAlertPlayers() { return alerts; }
}
