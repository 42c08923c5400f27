/*
 * Exposes the plugin's action log to other plugins through lookups, logging calls and
 * placed/removed checks. Legacy lookups build a Query, fetch rows through the database manager and
 * flatten each LogRow into an eleven-slot String array, which ParseResult reads back by index.
 * Typed lookups turn the same fetched rows into LogResult subclasses, each with its own default
 * action set. Logging methods build a LogEntry and pass it to db().log, while the checks flush
 * pending entries before counting. Every database access goes through plugin.db() at the moment of
 * the call, so nothing here holds the manager between calls.
 */
package de.alrefen.universalprotect.api;

import de.alrefen.universalprotect.Actions;
import de.alrefen.universalprotect.DatabaseManager;
import de.alrefen.universalprotect.LogEntry;
import de.alrefen.universalprotect.LogRow;
import de.alrefen.universalprotect.Query;
import de.alrefen.universalprotect.UniversalProtect;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

@SuppressWarnings("unused")
public final class UniversalProtectAPI {

    /**
     * Returned by APIVersion and printed by testAPI.
     */
    public static final int API_VERSION = 13;
    private final UniversalProtect plugin;

    public UniversalProtectAPI(UniversalProtect plugin) {
        this.plugin = plugin;
    }

    /**
     * Resolved on each use instead of being stored in a field.
     */
    private DatabaseManager db() {
        return plugin.db();
    }

    public int APIVersion() {
        return API_VERSION;
    }

    /**
     * Requires both a running plugin and a database manager; enqueue refuses to log unless this
     * holds, but the lookup methods do not check it.
     */
    public boolean isEnabled() {
        return plugin.isEnabled() && plugin.db() != null;
    }

    public void testAPI() {
        plugin.getLogger().info("API test successful (API version " + API_VERSION + ").");
    }

    /**
     * A positive limitCount supplies both limit and offset, and anything else sends zero for both.
     * For example, a count of 0 with an offset of 20 drops the offset. Any exception from the
     * query is logged as a warning and turned into an empty immutable list, so callers see a
     * failed lookup the same way as a lookup with no matches.
     */
    private List<LogRow> fetch(Query q, LookupOptions lim) {
        final long limit;
        final long offset;
        if (lim != null && lim.limitCount() > 0) {
            limit = lim.limitCount();
            offset = lim.limitOffset();
        } else {
            limit = 0L;
            offset = 0L;
        }
        try {
            return db().call(() -> db().selectRows(q, false, limit, offset, null, null));
        } catch (Exception e) {
            plugin.getLogger().warning("API lookup failed: " + e.getMessage());
            return List.of();
        }
    }

    /**
     * The options object must not be null, because toQuery is called on it directly. It supplies
     * both the query, built with the given defaults, and the paging passed to fetch. Each row is
     * mapped by the given constructor in fetch order.
     */
    private <T extends LogResult> List<T> typed(LookupOptions o, Set<String> defaults,
                                                Function<LogRow, T> f) {
        Query q = o.toQuery(defaults);
        List<T> out = new ArrayList<>();
        for (LogRow r : fetch(q, o)) {
            out.add(f.apply(r));
        }
        return out;
    }

    /**
     * Sets a time filter and adds a location or user filter only when that argument is non-null.
     */
    private static LookupOptions at(Location l, int time, String user) {
        LookupOptions.Builder b = LookupOptions.builder().time(time);
        if (l != null) {
            b.location(l);
        }
        if (user != null) {
            b.user(user);
        }
        return b.build();
    }

    // ----------------------------------------------------------------- legacy

    private static String[] legacy(LogRow r) {
        // The Material is derived from the raw data string, and its ordinal goes into slot 5, or 0
        // when it cannot be resolved.
        Material m = LogResult.material(r.data());
        // Raw data is exposed only for block actions, so ParseResult.getBlockData returns null for
        // every other row.
        String data = r.data() != null && Actions.BLOCK.contains(r.action())
                ? r.data() : "";
        int type = m == null ? 0 : m.ordinal();
        // For kill and spawn rows, slot 5 is overwritten with an EntityType ordinal, with UNKNOWN
        // standing in when the type cannot be resolved. Readers must use getEntityType for these
        // rows rather than getType.
        if (r.data() != null && ("kill".equals(r.action()) || "spawn".equals(r.action()))) {
            EntityType t = new LogResult.EntityResult(r).getEntityType();
            type = (t == null ? EntityType.UNKNOWN : t).ordinal();
        }
        // Legacy row layout by index: 0 epoch seconds, 1 player, 2-4 x/y/z, 5 Material ordinal (0
        // when unknown; the EntityType ordinal for kill/spawn rows), 6 always "0", 7 legacy action
        // id, 8 rolled-back flag "1"/"0", 9 world, 10 raw data only for block actions, otherwise
        // empty. ParseResult reads these same indexes, so any reorder must change both.
        return new String[]{
                String.valueOf(r.time() / 1000L), String.valueOf(r.player()),
                String.valueOf(r.x()), String.valueOf(r.y()), String.valueOf(r.z()),
                String.valueOf(type), "0",
                String.valueOf(Actions.cpId(r.action())), r.rolledBack() ? "1" : "0",
                String.valueOf(r.world()), data};
    }

    /**
     * Produces one array per row in the same order.
     */
    private static List<String[]> legacy(List<LogRow> rows) {
        List<String[]> out = new ArrayList<>(rows.size());
        for (LogRow r : rows) {
            out.add(legacy(r));
        }
        return out;
    }

    /**
     * The only filters are block location and time, and the action set comes from expanding
     * "inspect"; no limit is applied.
     */
    public List<String[]> blockLookup(Block block, int time) {
        return legacy(fetch(at(block.getLocation(), time, null)
                .toQuery(Actions.expand("inspect")), null));
    }

    /**
     * Returns only join and quit rows for the user within the time window.
     */
    public List<String[]> sessionLookup(String user, int time) {
        return legacy(fetch(at(null, time, user)
                .toQuery(Set.of("join", "quit")), null));
    }

    /**
     * Scans entries still waiting in the write queue, so matches are not yet in the database. A
     * match needs the same x, y and z and a world name equal to the block's world.
     */
    public List<String[]> queueLookup(Block block) {
        List<String[]> out = new ArrayList<>();
        for (LogEntry e : db().pending()) {
            if (e.x() == block.getX() && e.y() == block.getY()
                    && e.z() == block.getZ()
                    && block.getWorld().getName().equals(e.world())) {
                out.add(legacy(LogRow.fromEntry(0L, e)));
            }
        }
        return out;
    }

    /**
     * Stores the given array by reference; later changes to it show through the accessors.
     */
    public ParseResult parseResult(String[] row) {
        return new ParseResult(row);
    }

    /**
     * Starts from builder options with empty defaults, then overwrites include, exclude and
     * actions on the resulting Query, so block and action filters come only from the legacy
     * arguments. A radius filter is added only when an origin exists and the radius is positive.
     */
    private Query legacyQuery(int time, List<String> restrictUsers, List<String> excludeUsers,
                              List<Object> restrictBlocks, List<Object> excludeBlocks,
                              List<Integer> actions, int radius, Location origin) {
        LookupOptions.Builder b = LookupOptions.builder().time(time)
                .users(restrictUsers).excludeUsers(excludeUsers);
        if (origin != null && radius > 0) {
            b.radius(origin, radius);
        }
        Query q = b.build().toQuery(Set.of());
        List<String> inc = new ArrayList<>();
        List<String> exc = new ArrayList<>();
        if (restrictBlocks != null) {
            for (Object o : restrictBlocks) {
                inc.add(nameOf(o));
            }
        }
        if (excludeBlocks != null) {
            for (Object o : excludeBlocks) {
                exc.add(nameOf(o));
            }
        }
        q.include = inc;
        q.exclude = exc;
        // Each legacy id can expand to several action names. The linked set drops duplicates
        // across ids while keeping first-seen order.
        Set<String> acts = new java.util.LinkedHashSet<>();
        if (actions != null) {
            for (int id : actions) {
                acts.addAll(Actions.fromCpId(id));
            }
        }
        // An empty result is stored as null rather than as an empty set.
        q.actions = acts.isEmpty() ? null : acts;
        return q;
    }

    /**
     * Enum constants give their lowercased name, so Material.STONE becomes "stone". Any other
     * object goes through String.valueOf, so a null element becomes "null".
     */
    private static String nameOf(Object o) {
        if (o instanceof Material m) {
            return m.name().toLowerCase(Locale.ROOT);
        }
        if (o instanceof org.bukkit.entity.EntityType t) {
            return t.name().toLowerCase(Locale.ROOT);
        }
        return String.valueOf(o).toLowerCase(Locale.ROOT);
    }

    /**
     * Unpaged; all matching rows are converted.
     */
    public List<String[]> performLookup(int time, List<String> restrictUsers,
                                        List<String> excludeUsers, List<Object> restrictBlocks,
                                        List<Object> excludeBlocks, List<Integer> actions,
                                        int radius, Location origin) {
        return legacy(fetch(legacyQuery(time, restrictUsers, excludeUsers, restrictBlocks,
                excludeBlocks, actions, radius, origin), null));
    }

    public List<String[]> performPartialLookup(int time, List<String> restrictUsers,
                                               List<String> excludeUsers, List<Object> restrictBlocks,
                                               List<Object> excludeBlocks,
                                               List<Integer> actions, int radius,
                                               Location origin, int limitOffset, int limitCount) {
        // These options carry only paging. fetch reads limitCount and limitOffset from them, so a
        // limitCount of 0 or less returns every match.
        LookupOptions lim = LookupOptions.builder()
                .limit(limitOffset, limitCount).build();
        return legacy(fetch(legacyQuery(time, restrictUsers, excludeUsers, restrictBlocks,
                excludeBlocks, actions, radius, origin), lim));
    }

    public List<String[]> performRollback(int time, List<String> restrictUsers,
                                          List<String> excludeUsers, List<Object> restrictBlocks,
                                          List<Object> excludeBlocks,
                                          List<Integer> actions, int radius, Location origin) {
        Query q = legacyQuery(time, restrictUsers, excludeUsers, restrictBlocks, excludeBlocks,
                actions, radius, origin);
        // Rows are read before the rollback is started, so the returned list reflects the log at
        // fetch time.
        List<String[]> result = legacy(fetch(q, null));
        plugin.rollback().startSilent(q, false);
        return result;
    }

    public List<String[]> performRestore(int time, List<String> restrictUsers,
                                         List<String> excludeUsers, List<Object> restrictBlocks,
                                         List<Object> excludeBlocks,
                                         List<Integer> actions, int radius, Location origin) {
        Query q = legacyQuery(time, restrictUsers, excludeUsers, restrictBlocks, excludeBlocks,
                actions, radius, origin);
        // Same sequence as performRollback, but passes true as the second argument to startSilent.
        List<String[]> result = legacy(fetch(q, null));
        plugin.rollback().startSilent(q, true);
        return result;
    }

    /**
     * Takes time in seconds and ignores anything under 86400 without reporting it. The cutoff is
     * now minus time * 1000L, computed in long arithmetic, so 172800 gives now minus 172,800,000
     * ms. The purge runs on the database's submit queue, and a failure is only logged.
     */
    public void performPurge(int time) {
        if (time < 86400) {
            return;
        }
        Query q = new Query();
        q.until = System.currentTimeMillis() - time * 1000L;
        db().submit(() -> {
            try {
                db().purgeNow(q);
            } catch (Exception e) {
                plugin.getLogger().warning("API purge failed: " + e.getMessage());
            }
        });
    }

    // ---------------------------------------------------------------- typed

    private static final Set<String> BLOCK_ACTIONS = Set.of("placed", "broke", "use");

    /**
     * Uses the placed, broke and use actions as defaults.
     */
    public List<LogResult.BlockResult> blockLookup(LookupOptions o) {
        return typed(o, BLOCK_ACTIONS, LogResult.BlockResult::new);
    }

    /**
     * The block's world and exact coordinates with radius 0 replace whatever position the options
     * set, while paging still comes from the options.
     */
    public List<LogResult.BlockResult> blockLookup(Block b, LookupOptions o) {
        Query q = o.toQuery(BLOCK_ACTIONS);
        q.worlds = List.of(b.getWorld().getName());
        q.x = b.getX();
        q.y = b.getY();
        q.z = b.getZ();
        q.radius = 0;
        List<LogResult.BlockResult> out = new ArrayList<>();
        for (LogRow r : fetch(q, o)) {
            out.add(new LogResult.BlockResult(r));
        }
        return out;
    }

    /**
     * Defaults to kill and spawn rows.
     */
    public List<LogResult.EntityResult> entityLookup(LookupOptions o) {
        return typed(o, Set.of("kill", "spawn"), LogResult.EntityResult::new);
    }

    /**
     * Builds options from a location and time window only.
     */
    public List<LogResult.ContainerResult> containerLookup(Location l, int time) {
        return containerLookup(at(l, time, null));
    }

    public List<LogResult.ContainerResult> containerLookup(LookupOptions o) {
        return typed(o, Actions.CONTAINER, LogResult.ContainerResult::new);
    }

    public List<LogResult.ItemResult> itemLookup(LookupOptions o) {
        return typed(o, Actions.ITEM_ALL, LogResult.ItemResult::new);
    }

    public List<LogResult.InventoryResult> inventoryLookup(LookupOptions o) {
        return typed(o, Actions.INVENTORY, LogResult.InventoryResult::new);
    }

    public List<LogResult.MessageResult> chatLookup(String user, int time) {
        return chatLookup(at(null, time, user));
    }

    public List<LogResult.MessageResult> chatLookup(LookupOptions o) {
        return typed(o, Set.of("chat"), LogResult.MessageResult::new);
    }

    public List<LogResult.MessageResult> commandLookup(String user, int time) {
        return commandLookup(at(null, time, user));
    }

    public List<LogResult.MessageResult> commandLookup(LookupOptions o) {
        return typed(o, Set.of("command"), LogResult.MessageResult::new);
    }

    public List<LogResult.SignResult> signLookup(Location l, int time) {
        return signLookup(at(l, time, null));
    }

    public List<LogResult.SignResult> signLookup(LookupOptions o) {
        return typed(o, Set.of("sign"), LogResult.SignResult::new);
    }

    public List<LogResult.SessionResult> sessionLookup(LookupOptions o) {
        return typed(o, Set.of("join", "quit"), LogResult.SessionResult::new);
    }

    public List<LogResult.UsernameResult> usernameLookup(String user, int time) {
        return usernameLookup(at(null, time, user));
    }

    public List<LogResult.UsernameResult> usernameLookup(LookupOptions o) {
        return typed(o, Set.of("username"), LogResult.UsernameResult::new);
    }

    // ---------------------------------------------------------------- logging

    private boolean enqueue(String type, String user, String action, String data,
                            Location l, String oldData) {
        // Returns false without logging when the user, location or world is null, or when the API
        // is not enabled. The UUID is filled in only if a player with exactly this name is online;
        // otherwise the entry carries a null id.
        if (user == null || l == null || l.getWorld() == null || !isEnabled()) {
            return false;
        }
        UUID id = null;
        Player p = Bukkit.getPlayerExact(user);
        if (p != null) {
            id = p.getUniqueId();
        }
        db().log(LogEntry.of(type, user, id == null ? null : id.toString(), action,
                data, l.getWorld().getName(), l.getBlockX(), l.getBlockY(),
                l.getBlockZ()).withOld(oldData, null));
        return true;
    }

    public boolean logPlacement(String user, BlockState state) {
        return logPlacement(user, state.getLocation(), state.getType(),
                state.getBlockData());
    }

    /**
     * Missing block data falls back to the material's default data. The old data is read from the
     * block currently in the world at that location, or left null when the location has no world.
     */
    public boolean logPlacement(String user, Location l, Material type, BlockData data) {
        return enqueue("block", user, "placed",
                data == null ? type.createBlockData().getAsString() : data.getAsString(),
                l, l.getWorld() == null ? null : l.getBlock().getBlockData().getAsString());
    }

    public boolean logPlacement(String user, Location l, BlockData data) {
        return logPlacement(user, l, data.getMaterial(), data);
    }

    public boolean logRemoval(String user, BlockState state) {
        return logRemoval(user, state.getLocation(), state.getType(),
                state.getBlockData());
    }

    /**
     * The removed block's data string is recorded as both the new and the old data.
     */
    public boolean logRemoval(String user, Location l, Material type, BlockData data) {
        String s = data == null ? type.createBlockData().getAsString() : data.getAsString();
        return enqueue("block", user, "broke", s, l, s);
    }

    public boolean logRemoval(String user, Location l, BlockData data) {
        return logRemoval(user, l, data.getMaterial(), data);
    }

    /**
     * Uses the player's current position as the entry location.
     */
    public boolean logChat(Player player, String message) {
        return enqueue("chat", player.getName(), "chat", message, player.getLocation(),
                null);
    }

    /**
     * Uses the player's current position as the entry location.
     */
    public boolean logCommand(Player player, String command) {
        return enqueue("command", player.getName(), "command", command,
                player.getLocation(), null);
    }

    /**
     * Delegates to the action logger's flushContainer and returns false when the plugin has no
     * action logger.
     */
    public boolean logContainerTransaction(String user, Location container) {
        if (plugin.actionLogger() != null) {
            return plugin.actionLogger().flushContainer(user, container);
        }
        return false;
    }

    /**
     * The world is checked first because reading the block at the location needs a world. The
     * logged data is the block's lowercased material name, so STONE is stored as "stone".
     */
    public boolean logInteraction(String user, Location l) {
        if (l == null || l.getWorld() == null) {
            return false;
        }
        return enqueue("interact", user, "use", l.getBlock().getType().name().toLowerCase(Locale.ROOT), l, null);
    }

    // ----------------------------------------------------------------- checks

    public boolean hasPlaced(String user, Block b, int time, int offset) {
        return has("placed", user, b, time, offset);
    }

    public boolean hasRemoved(String user, Block b, int time, int offset) {
        return has("broke", user, b, time, offset);
    }

    /**
     * time and offset are in seconds before now. For example, time 3600 with offset 600 matches
     * entries from one hour ago up to ten minutes ago, and an offset of 0 or less leaves the upper
     * bound unset. The match covers one user, one action and the exact block. The queue is flushed
     * first so that recent entries are counted, and any exception yields false.
     */
    private boolean has(String action, String user, Block b, int time, int offset) {
        Query q = new Query();
        q.users = List.of(user);
        q.actions = Set.of(action);
        long now = System.currentTimeMillis();
        q.since = now - time * 1000L;
        if (offset > 0) {
            q.until = now - offset * 1000L;
        }
        q.worlds = List.of(b.getWorld().getName());
        q.x = b.getX();
        q.y = b.getY();
        q.z = b.getZ();
        q.radius = 0;
        try {
            db().flushNow();
            return db().call(() -> db().count(q) > 0);
        } catch (Exception e) {
            return false;
        }
    }

    // ----------------------------------------------------------- parse result

    /** Accessor for the legacy lookup rows. */
    public static final class ParseResult {

        /**
         * Laid out as described where legacy(LogRow) builds it.
         */
        private final String[] row;

        ParseResult(String[] row) {
            this.row = row;
        }

        /**
         * Any failure, whether a missing index, a null or non-numeric text, falls back to 0.
         */
        private int i(int idx) {
            try {
                return Integer.parseInt(row[idx]);
            } catch (Exception e) {
                return 0;
            }
        }

        public String getPlayer() {
            return row[1];
        }

        public long getTimestamp() {
            // Slot 0 holds seconds, so 5 becomes 5000 ms; the long multiplication keeps large
            // values from overflowing.
            return i(0) * 1000L;
        }

        @Deprecated
        public int getTime() {
            return i(0);
        }

        public int getX() {
            return i(2);
        }

        public int getY() {
            return i(3);
        }

        public int getZ() {
            return i(4);
        }

        /**
         * Maps a Material ordinal back to its constant and falls back to AIR when the ordinal is
         * out of range. Kill and spawn rows hold EntityType ordinals here, so the result does not
         * describe them.
         */
        public Material getType() {
            Material[] all = Material.values();
            int o = i(5);
            return o >= 0 && o < all.length ? all[o] : Material.AIR;
        }

        @Deprecated
        public int getData() {
            return i(6);
        }

        public int getActionId() {
            return i(7);
        }

        /**
         * Names ids 0, 1, 2, 3 and 13. Any other id falls through to a generated label, so id 7
         * becomes "action-7".
         */
        public String getActionString() {
            String s;
            switch (getActionId()) {
                case 0 -> s = "break";
                case 1 -> s = "place";
                case 2 -> s = "click";
                case 3 -> s = "kill";
                case 13 -> s = "spawn";
                default -> s = "action-" + getActionId();
            }
            return s;
        }

        public boolean isRolledBack() {
            // Only the exact string "1" counts as rolled back.
            return "1".equals(row[8]);
        }

        public String worldName() {
            return row[9];
        }

        public World getWorld() {
            // Bukkit returns null when no world with this name is loaded.
            return Bukkit.getWorld(row[9]);
        }

        /**
         * Returns null when slot 10 is absent or empty, which is the case for non-block actions,
         * and also when Bukkit cannot parse the string.
         */
        public BlockData getBlockData() {
            try {
                return row.length > 10 && !row[10].isEmpty()
                        ? Bukkit.createBlockData(row[10]) : null;
            } catch (Exception e) {
                return null;
            }
        }

        /** Entity type for kill/spawn rows. */
        public EntityType getEntityType() {
            // Out-of-range ordinals map to UNKNOWN, mirroring how legacy() writes unresolved
            // entity types.
            EntityType[] all = EntityType.values();
            int o = i(5);
            return o >= 0 && o < all.length ? all[o] : EntityType.UNKNOWN;
        }
    }
}
