/*
 * Holds config values in volatile fields that load() replaces with newly built maps and sets, so
 * readers on other threads see either the old complete value or the new one. registerDefaults adds
 * defaults to a given configuration. load reads plugin.getConfig() for each key in OPTION_KEYS,
 * reads per-world overrides from a YAML file named after each loaded world, and clamps the numeric
 * limits. opt() resolves a toggle from the world override first, then from the global value.
 */
package de.alrefen.universalprotect;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Runtime configuration: global logging toggles plus optional per-world
 * overrides loaded from {@code <WorldName>.yml} files in the data folder.
 */
public final class Settings {

    /**
     * load and registerDefaults both iterate this list, and only these keys are read from
     * per-world files.
     */
    public static final List<String> OPTION_KEYS = List.of(
            "log.block", "log.block-changes", "log.container", "log.items", "log.pickup",
            "log.interact", "log.signs", "log.frames", "log.chat", "log.commands",
            "log.kills", "log.deaths", "log.sessions", "log.inventory",
            "log.spawns", "log.usernames", "log.trades", "log.ender");

    /**
     * Until load runs this map is empty, so opt returns true for every key.
     */
    private volatile Map<String, Boolean> global = Map.of();
    /**
     * Keys are lowercased world names, each mapped to only the toggles that world's file sets.
     */
    private volatile Map<String, Map<String, Boolean>> perWorld = Map.of();
    private volatile Set<Material> alertBlocks = Set.of();
    private volatile long alertCooldownMs = 10_000;
    private volatile int autoPurgeDays = 0;
    private volatile int previewMaxBlocks = 20_000;
    private volatile long previewTimeoutMs = 120_000;
    private volatile long rollbackBudgetMs = 20;
    private volatile int defaultLines = 15;
    private volatile int maxLines = 100;
    private volatile boolean networking = true;

    /**
     * Every key except log.pickup defaults to true.
     */
    private static boolean defaultFor(String key) {
        // Pickups are off by default.
        return !key.equals("log.pickup");
    }

    /** Adds all config defaults to the given configuration. */
    public static void registerDefaults(FileConfiguration c) {
        for (String key : OPTION_KEYS) {
            c.addDefault(key, defaultFor(key));
        }
        // These names are resolved to Material in load, and names that don't match are dropped.
        c.addDefault("alerts.blocks", List.of("DIAMOND_ORE", "DEEPSLATE_DIAMOND_ORE", "ANCIENT_DEBRIS"));
        c.addDefault("alerts.cooldown-seconds", 10);
        c.addDefault("auto-purge-days", 0);
        c.addDefault("lookup.default-lines", 15);
        c.addDefault("lookup.max-lines", 100);
        c.addDefault("preview.max-blocks", 20000);
        c.addDefault("preview.timeout-seconds", 120);
        c.addDefault("rollback.time-budget-ms", 20);
        c.addDefault("networking.enabled", true);
        // The database keys are only registered here as defaults, and load does not read them.
        c.addDefault("database.type", "duckdb");
        c.addDefault("database.sqlite.file", "database.db");
        c.addDefault("database.duckdb.file", "database.duckdb");
        c.addDefault("database.mysql.host", "localhost");
        c.addDefault("database.mysql.port", 3306);
        c.addDefault("database.mysql.database", "universalprotect");
        c.addDefault("database.mysql.username", "root");
        c.addDefault("database.mysql.password", "");
        c.addDefault("database.mysql.parameters", "useSSL=false&allowPublicKeyRetrieval=true");
        c.addDefault("database.clickhouse.host", "localhost");
        c.addDefault("database.clickhouse.port", 8123);
        c.addDefault("database.clickhouse.database", "universalprotect");
        c.addDefault("database.clickhouse.username", "default");
        c.addDefault("database.clickhouse.password", "");
        c.addDefault("database.clickhouse.ssl", false);
    }

    public void load(UniversalProtect plugin) {
        FileConfiguration c = plugin.getConfig();
        Map<String, Boolean> g = new HashMap<>();
        for (String key : OPTION_KEYS) {
            g.put(key, c.getBoolean(key, defaultFor(key)));
        }
        global = g;

        // Per-world files in the data folder are named after the world.
        Map<String, Map<String, Boolean>> pw = new HashMap<>();
        for (World w : Bukkit.getWorlds()) {
            // Only currently loaded worlds are checked, using the world name in its exact case,
            // for example "world_nether.yml".
            File f = new File(plugin.getDataFolder(), w.getName() + ".yml");
            if (!f.isFile()) {
                continue;
            }
            YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
            Map<String, Boolean> o = new HashMap<>();
            for (String key : OPTION_KEYS) {
                // isSet means only keys present in the file override, and absent keys fall through
                // to the global value in opt.
                if (y.isSet(key)) {
                    o.put(key, y.getBoolean(key));
                }
            }
            // A file that sets no option key is neither stored nor logged.
            if (!o.isEmpty()) {
                pw.put(w.getName().toLowerCase(Locale.ROOT), o);
                plugin.getLogger().info("Loaded per-world configuration " + f.getName()
                        + " (" + o.size() + " overrides)");
            }
        }
        perWorld = pw;

        Set<Material> s = EnumSet.noneOf(Material.class);
        for (String n : c.getStringList("alerts.blocks")) {
            Material mat = Material.matchMaterial(n);
            if (mat != null) {
                s.add(mat);
            }
        }
        alertBlocks = s;
        // A negative value becomes 0, and for example 15 becomes 15,000 ms.
        alertCooldownMs = Math.max(0, c.getLong("alerts.cooldown-seconds", 10)) * 1000L;
        autoPurgeDays = Math.max(0, c.getInt("auto-purge-days", 0));
        defaultLines = Math.max(1, c.getInt("lookup.default-lines", 15));
        maxLines = Math.max(defaultLines, c.getInt("lookup.max-lines", 100));
        previewMaxBlocks = Math.max(0, c.getInt("preview.max-blocks", 20000));
        // The timeout is at least 10 seconds, so for example 5 becomes 10,000 ms.
        previewTimeoutMs = Math.max(10, c.getInt("preview.timeout-seconds", 120)) * 1000L;
        // The budget is at least 1 ms.
        rollbackBudgetMs = Math.max(1, c.getLong("rollback.time-budget-ms", 20));
        networking = c.getBoolean("networking.enabled", true);
    }

    /**
     * Effective toggle for a world, falling back to the global value. A null
     * world key always returns the global value.
     */
    public boolean opt(String key, String world) {
        if (world != null) {
            // The lookup lowercases the name to match the stored keys, so "World" finds the
            // overrides loaded from "World.yml".
            Map<String, Boolean> o = perWorld.get(world.toLowerCase(Locale.ROOT));
            if (o != null && o.containsKey(key)) {
                return o.get(key);
            }
        }
        // A key outside OPTION_KEYS has no global entry and returns true.
        return global.getOrDefault(key, true);
    }

    public Set<Material> alertBlocks() {
        return alertBlocks;
    }

    public long alertCooldownMs() {
        return alertCooldownMs;
    }

    public int autoPurgeDays() {
        return autoPurgeDays;
    }

    public int previewMaxBlocks() {
        return previewMaxBlocks;
    }

    public long previewTimeoutMs() {
        return previewTimeoutMs;
    }

    public long rollbackBudgetMs() {
        return rollbackBudgetMs;
    }

    public int defaultLines() {
        return defaultLines;
    }

    public int maxLines() {
        return maxLines;
    }

    public boolean networking() {
        return networking;
    }
}
