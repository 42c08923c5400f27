/*
 * Bridges the dashboard agent to a Paper server by reporting status, worlds, config, database
 * access and live map tiles, and by applying dashboard-granted permissions to online players.
 * Agent-thread calls hand Bukkit work to the main thread through the scheduler, then return
 * results by callback or by a bounded blocking wait. State that is read off-thread (world list,
 * grant map, database adapter) sits in volatile fields that are replaced whole, never mutated. The
 * Joiner listener re-applies grants when a player joins and drops them on quit. Map tiles are
 * snapshotted on the main thread and coloured asynchronously, with a per-material colour cache.
 */
package de.alrefen.universalprotect;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.PermissionAttachment;

/** Paper implementation of {@link WebHost}. */
public final class WebPaper implements WebHost {

    private final UniversalProtect plugin;
    /** Cache the world list (off-thread reads must not touch the Bukkit world list). */
    private volatile List<String> worldCache = List.of();
    /**
     * Paired with adapterFor so db() can tell, by identity, when the plugin's DatabaseManager has
     * been replaced.
     */
    private volatile WebDbAdapter adapter;
    private volatile DatabaseManager adapterFor;
    /** Dashboard-granted nodes per UUID string — applied to online players. */
    private volatile Map<String, Set<String>> granted = Map.of();
    /** Live attachments keyed by UUID, so ungranting / re-applying removes the old ones. */
    private final Map<UUID, PermissionAttachment> attachments = new HashMap<>();
    /** Material -> map colour index (dashboard live map). */
    private final ConcurrentHashMap<Material, Integer> colours = new ConcurrentHashMap<>();

    /**
     * The world cache is filled here so worlds() has data before the first snapshot refreshes it.
     */
    public WebPaper(UniversalProtect plugin) {
        this.plugin = plugin;
        refreshWorlds();
        Bukkit.getPluginManager().registerEvents(new Joiner(), plugin);
    }

    /**
     * Bukkit fires these handlers on the main thread, the same thread that touches attachments in
     * applyPermissions and refresh, so the plain HashMap is only used from that thread.
     */
    private final class Joiner implements Listener {
        @EventHandler
        public void onJoin(PlayerJoinEvent e) {
            // Grants stored earlier in granted are applied as soon as the player joins, with no
            // need to wait for the next applyPermissions.
            refresh(e.getPlayer());
            WebAgent.nudge();     // report arrivals to the dashboard promptly
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent e) {
            WebAgent.nudge();
            // The map entry is removed first so no attachment outlives the session. An
            // IllegalArgumentException from removeAttachment means the player no longer holds it,
            // and is ignored.
            PermissionAttachment a = attachments.remove(e.getPlayer().getUniqueId());
            if (a != null) {
                try { e.getPlayer().removeAttachment(a); } catch (IllegalArgumentException ignored) {}
            }
        }
    }

    /**
     * Reads Bukkit's world list, so it must run on the main thread. It publishes an immutable copy
     * that worlds() can return to any thread.
     */
    private void refreshWorlds() {
        List<String> w = new ArrayList<>();
        for (World x : Bukkit.getWorlds()) {
            w.add(x.getName());
        }
        worldCache = List.copyOf(w);
    }

    // ---- opt-in WorldGuard -----------------------------------------------------

    @Override
    public boolean worldGuardAvailable() {
        // Both the config opt-in, which defaults to false, and an installed WorldGuard are
        // required.
        return plugin.getConfig().getBoolean("web.share.worldguard", false)
                && WorldGuardBridge.installed();
    }

    @Override
    public boolean worldEditAvailable() {
        return plugin.worldEditActive();
    }

    @Override
    public List<Map<String, Object>> worldGuardRegions() {
        // Returns null rather than an empty list, both when sharing is off and on any failure.
        if (!worldGuardAvailable()) {
            return null;
        }
        // callSyncMethod queues the read on the main thread, and the caller waits at most 6
        // seconds. A timeout or any other throwable yields null.
        try {
            // Region flags must be read on the main thread; the agent
            // thread blocks here for the (tiny) result.
            return Bukkit.getScheduler().callSyncMethod(plugin, () -> WorldGuardBridge.regions(3000))
                    .get(6, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees the interruption.
            Thread.currentThread().interrupt();
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String platform() {
        return "paper";
    }

    @Override
    public String pluginVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public String mcVersion() {
        return Bukkit.getMinecraftVersion();
    }

    @Override
    public File dataDir() {
        return plugin.getDataFolder();
    }

    @Override
    public void info(String message) {
        plugin.getLogger().info("[Dashboard] " + message);
    }

    @Override
    public void warn(String message) {
        plugin.getLogger().warning("[Dashboard] " + message);
    }

    @Override
    public void audit(String what, String details) {
        // The record carries "Dashboard" as its source, with null, an empty string and zeroed
        // numbers in the other slots. Any RuntimeException from the audit log is swallowed so
        // dashboard activity keeps going.
        try {
            if (plugin.audit() != null) {
                plugin.audit().record("Dashboard", null, "", 0, 0, 0, what, details);
            }
        } catch (RuntimeException ignored) {}
    }

    @Override
    public WebRollback.Port rollbackPort() {
        return plugin.rollback();
    }

    @Override
    public WebHost.Config config() {
        // The Config is rebuilt from the live configuration on every call, so a config reload
        // shows up at once. Every feature flag defaults to false when its key is absent.
        FileConfiguration c = plugin.getConfig();
        Set<String> hidden = new HashSet<>();
        for (String n : c.getStringList("web.hidden-players")) {
            if (n != null && !n.isBlank()) {
                // Hidden names are trimmed and lower-cased in the ROOT locale, so "Steve " is
                // stored as "steve". Null and blank entries are dropped.
                hidden.add(n.trim().toLowerCase(java.util.Locale.ROOT));
            }
        }
        return new WebHost.Config(
                c.getBoolean("web.enabled", false),
                c.getString("web.url", ""),
                c.getString("web.server-name", ""),
                c.getBoolean("web.share.positions", false),
                c.getBoolean("web.share.feed", false),
                c.getBoolean("web.share.chat", false),
                c.getBoolean("web.remote.lookup", false),
                c.getBoolean("web.remote.db-info", false),
                c.getBoolean("web.remote.db-maintenance", false),
                plugin.settings().autoPurgeDays(),
                hidden,
                c.getBoolean("web.share.map", false),
                c.getBoolean("web.remote.permissions", false),
                c.getBoolean("web.remote.chat-send", false),
                c.getBoolean("web.remote.rollback", false));
    }

    @Override
    public void chatBroadcast(String from, String text) {
        // The line is built once, as plain text, before scheduling and is reused for every
        // recipient.
        Component line = Component.text("[Web] " + from + ": " + text);
        try {
            // Delivery, the console echo and the chat log all happen on the main thread. If
            // scheduling throws, the message is dropped silently.
            Bukkit.getScheduler().runTask(plugin, () -> {
                for (org.bukkit.entity.Player p : Bukkit.getOnlinePlayers()) {
                    p.sendMessage(line);
                }
                Bukkit.getConsoleSender().sendMessage(line);
                if (plugin.actionLogger() != null) {
                    plugin.actionLogger().logWebChat(from, text);
                }
            });
        } catch (RuntimeException ignored) {}
    }

    @Override
    public void snapshot(Consumer<WebHost.Snapshot> callback) {
        // The callback is always invoked exactly once: with the collected snapshot, with null if
        // collect throws, or with null if scheduling itself fails.
        try {
            Bukkit.getScheduler().runTask(plugin, () -> {
                WebHost.Snapshot s = null;
                try {
                    s = collect();
                } catch (Throwable ignored) {}
                callback.accept(s);
            });
        } catch (RuntimeException e) {
            callback.accept(null);
        }
    }

    /**
     * Must run on the main thread because it reads players and worlds directly.
     */
    private WebHost.Snapshot collect() {
        double tps = 0;
        double mspt = 0;
        try {
            double[] t = Bukkit.getTPS();
            if (t != null && t.length > 0) {
                // Takes the first TPS figure and caps it at 20, so a reading of 20.04 is reported
                // as 20.0. The value stays 0 if Paper's call is unavailable.
                tps = Math.min(20.0, t[0]);
            }
        } catch (Throwable ignored) {}
        try {
            mspt = Bukkit.getAverageTickTime();
        } catch (Throwable ignored) {}

        // Copies the online collection so the count and the list come from the same view.
        List<org.bukkit.entity.Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        List<WebHost.Player> list = new ArrayList<>(online.size());

        for (org.bukkit.entity.Player p : online) {
            Location l = p.getLocation();
            // A location with no world gets an empty world name instead of failing.
            list.add(new WebHost.Player(p.getUniqueId().toString(), p.getName(),
                    l.getWorld() == null ? "" : l.getWorld().getName(),
                    l.getBlockX(), l.getBlockY(), l.getBlockZ()));
        }
        // Keeps worlds() current for off-thread callers between snapshots.
        refreshWorlds();   // runs on the main thread

        Runtime rt = Runtime.getRuntime();
        // Converts bytes to MiB by integer division. For example, 1,610,612,736 bytes in use
        // become 1536.
        int used = (int) ((rt.totalMemory() - rt.freeMemory()) / (1024 * 1024));
        int max = (int) (rt.maxMemory() / (1024 * 1024));
        // Converts JVM uptime from milliseconds to whole seconds.
        long uptime = ManagementFactory.getRuntimeMXBean().getUptime() / 1000L;

        return new WebHost.Snapshot(online.size(), Bukkit.getMaxPlayers(), tps, mspt,
                used, max, uptime, list);
    }

    @Override
    public List<String> worlds() {
        return worldCache;
    }

    @Override
    public WebDb db() {
        // Returns null while the plugin has no database. Otherwise one adapter is reused for as
        // long as the same manager instance is current.
        DatabaseManager db = plugin.db();
        if (db == null) {
            return null;
        }
        // Re-create the adapter after a database reload swaps the manager.
        if (adapter == null || adapterFor != db) {
            adapter = new WebDbAdapter(plugin, db);
            adapterFor = db;
        }
        return adapter;
    }

    @Override
    public void applyPermissions(Map<String, Set<String>> perms) {
        // Each player's set is copied into an immutable set, so later changes by the caller have
        // no effect. A null set or null node throws before granted is replaced.
        Map<String, Set<String>> copy = new HashMap<>();
        for (Map.Entry<String, Set<String>> e : perms.entrySet()) {
            copy.put(e.getKey(), Set.copyOf(e.getValue()));
        }
        // Grants are published before the main-thread refresh, so a player joining in the meantime
        // already receives the new set.
        granted = copy;
        try {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Drop attachments of players who are gone.
                for (UUID id : new ArrayList<>(attachments.keySet())) {
                    org.bukkit.entity.Player p = Bukkit.getPlayer(id);
                    if (p == null) {
                        // The player has left, so only the stale map entry is dropped.
                        attachments.remove(id);
                    }
                }
                // Refreshes every online player, which also removes the nodes of players who no
                // longer appear in the new map.
                for (org.bukkit.entity.Player p : Bukkit.getOnlinePlayers()) {
                    refresh(p);
                }
            });
        } catch (RuntimeException ignored) {}
    }

    /** Sync one player's dashboard-granted perms (main thread). */
    private void refresh(org.bukkit.entity.Player p) {
        // The previous attachment is always removed first, so revoked nodes disappear even when
        // the player now has no grants at all.
        PermissionAttachment old = attachments.remove(p.getUniqueId());
        if (old != null) {
            try {
                p.removeAttachment(old);
            } catch (IllegalArgumentException ignored) {}
        }
        // Grants are looked up by UUID.toString(), the lower-case hyphenated form.
        Set<String> want = granted.get(p.getUniqueId().toString());
        if (want == null || want.isEmpty()) {
            return;
        }
        // A single attachment carries all of the player's nodes, each set to true. It is tracked
        // so the next refresh or the quit handler can remove it.
        PermissionAttachment a = p.addAttachment(plugin);
        for (String node : want) {
            a.setPermission(node, true);
        }
        attachments.put(p.getUniqueId(), a);
    }

    /** Sample the requested chunks live: snapshots are taken on the main thread,
     *  the colour extraction runs off-thread. */
    @Override
    public void sampleChunks(List<WebHost.ChunkRef> refs,
                             java.util.function.Consumer<List<WebHost.ChunkData>> done) {
        // done is called exactly once, with the rendered tiles or with an empty list if either
        // scheduling step fails. Skipped or failing chunks make the result shorter than refs, and
        // possibly different in order.
        try {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Snapshot phase — main thread.
                List<Object[]> snaps = new ArrayList<>();
                for (WebHost.ChunkRef r : refs) {
                    try {
                        World w = Bukkit.getWorld(r.world());
                        if (w == null || !w.isChunkLoaded(r.cx(), r.cz())) {
                            continue; // live tiles are loaded-only
                        }
                        // The heightmap is included, which getHighestBlockYAt needs in render.
                        // Biome data is left out.
                        ChunkSnapshot snap = w.getChunkAt(r.cx(), r.cz()).getChunkSnapshot(true, false, false);
                        // Bundles the ref, snapshot, nether flag and minimum height; the colour
                        // phase casts them back by this index order.
                        snaps.add(new Object[] { r, snap, w.getEnvironment() == World.Environment.NETHER,
                                w.getMinHeight() });
                    } catch (Throwable ignored) {}
                }
                // Colour phase — off-thread.
                try {
                    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                        List<WebHost.ChunkData> out = new ArrayList<>(snaps.size());
                        for (Object[] o : snaps) {
                            try {
                                // A tile that throws is dropped while the rest are still returned.
                                out.add(render((WebHost.ChunkRef) o[0], (ChunkSnapshot) o[1],
                                        (Boolean) o[2], (Integer) o[3]));
                            } catch (Throwable ignored) {}
                        }
                        done.accept(out);
                    });
                } catch (RuntimeException e) {
                    done.accept(List.of());
                }
            });
        } catch (RuntimeException e) {
            done.accept(List.of());
        }
    }

    /** One 16×16 tile: water is kept as colour 12 with its depth and the
     *  surface elevation packed alongside the colour of the block below. */
    private WebHost.ChunkData render(WebHost.ChunkRef r, ChunkSnapshot snap, boolean nether, int minY) {
        // The 32*32 buffer covers all 256 columns of the chunk and is filled per column by
        // WebMap.put.
        byte[] data = new byte[32 * 32];
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                // Overworld-like columns start at the heightmap top. Nether columns start at fixed
                // height 119.
                int y = nether ? 119 : snap.getHighestBlockYAt(lx, lz); // nether has no sky to hit
                if (nether) {
                    // In the Nether, the scan descends through coloured blocks (the roof) until it
                    // meets an uncoloured one. For example, with a roof down to 100, air at 99 and
                    // netherrack at 70, it stops at 99 and the next loop continues down to 70.
                    while (y > minY && colour(snap.getBlockType(lx, y, lz)) != 0) {
                        y--;
                    }
                }
                Material m = snap.getBlockType(lx, y, lz);
                // Skips uncoloured, non-water blocks such as air, stopping at the first coloured
                // or water-like block or at minY.
                while (y > minY && colour(m) == 0 && !waterLike(m)) {
                    y--;
                    m = snap.getBlockType(lx, y, lz);
                }
                int surface = y; // topmost coloured or water block
                int depth = 0;
                // Counts water-like layers and skips uncoloured gaps between them. Water at 62, 61
                // and 60 over sand at 59 gives surface 62, depth 3 and sand's colour.
                while (waterLike(m) && y > minY) {
                    depth++;
                    y--;
                    m = snap.getBlockType(lx, y, lz);
                    while (y > minY && colour(m) == 0 && !waterLike(m)) {
                        y--;
                        m = snap.getBlockType(lx, y, lz);
                    }
                }
                // For a dry column, depth is 0 and surface is the height of the coloured block
                // itself.
                WebMap.put(data, lx, lz, colour(m), depth, surface);
            }
        }
        return new WebHost.ChunkData(r.world(), r.cx(), r.cz(), data);
    }

    /**
     * Water plants and bubble columns count as water, so they add depth instead of hiding the
     * seabed.
     */
    private static boolean waterLike(Material m) {
        return m == Material.WATER || m == Material.KELP || m == Material.KELP_PLANT
                || m == Material.SEAGRASS || m == Material.TALL_SEAGRASS || m == Material.BUBBLE_COLUMN;
    }

    /**
     * Colours are memoised per Material. The cache is concurrent because render calls this from
     * the async colour phase.
     */
    private int colour(Material m) {
        Integer c = colours.get(m);
        if (c == null) {
            c = computeColour(m);
            colours.put(m, c);
        }
        return c;
    }

    /** getMapColor is resolved reflectively; if that fails, name-based
     *  fallback colours are used. */
    private int computeColour(Material m) {
        // Air and non-block materials map to 0, meaning transparent to the render loops.
        // Water-likes get the fixed 12. Any other block uses its map colour when that can be read.
        try {
            if (m.isAir()) {
                return 0;
            }
            if (waterLike(m)) {
                return 12;                       // translucent — gets its own shading
            }
            if (!m.isBlock()) {
                return 0;
            }
            BlockData bd = m.createBlockData();
            // Resolved by reflection, so a server without getMapColor throws here and falls
            // through to the name-based classes.
            Object c = BlockData.class.getMethod("getMapColor").invoke(bd);
            if (c instanceof Color col) {
                // Packs the channels into 0xRRGGBB, so (34, 139, 34) becomes 0x228B22. Pure black
                // is kept as 0 and otherwise mapped to the nearest palette index.
                int rgb = (col.getRed() << 16) | (col.getGreen() << 8) | col.getBlue();
                return rgb == 0 ? 0 : MapPalette.nearest(rgb);
            }
        } catch (Throwable ignored) {}
        return fallbackColour(m);
    }

    /** Missing getMapColor: crude material-name classes. */
    private static int fallbackColour(Material m) {
        // The first matching substring wins, so order matters: OAK_LEAVES hits the leaves rule
        // before the wood rule, and SANDSTONE is excluded from the sand rule and ends in the
        // default 11.
        String n = m.name();
        if (n.contains("GRASS_BLOCK") || n.contains("MOSS")) {
            return 1;
        }
        if (n.contains("SAND") && !n.contains("STONE")) {
            return 2;
        }
        if (n.contains("LEAVES")) {
            return 7;
        }
        if (n.contains("LOG") || n.contains("PLANKS") || n.contains("WOOD")) {
            return 13;
        }
        if (n.contains("SNOW")) {
            return 8;
        }
        if (n.contains("ICE")) {
            return 5;
        }
        if (n.contains("LAVA") || n.contains("MAGMA")) {
            return 4;
        }
        if (n.contains("DIRT") || n.contains("PODZOL") || n.contains("MUD")) {
            return 10;
        }
        return 11; // everything else
    }
}
