/*
 * Records plugin log entries into a SQL logs table and answers lookups, purges, statistics and
 * rollback-flag updates against it. Any thread can hand entries to log, which only queues them. An
 * async timer submits flush every 40 ticks to one dedicated worker thread. That thread passes each
 * entry through PreLogEvent, numbers it from an in-memory id counter and batch-inserts the rows in
 * a transaction, keeping a failed batch for the next flush. Command-facing methods submit their
 * work to the same worker, build their WHERE clause from a Query through buildWhere and message
 * the sender; in-memory name maps, loaded at construction and updated on joins, let a typed name
 * match every uuid and past name behind it.
 */
package de.alrefen.universalprotect;

import de.alrefen.universalprotect.api.PreLogEvent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/**
 * Owns the connection, the single write-queue and all query execution.
 *
 * <p>Database work is submitted to one dedicated thread ({@code executor}),
 * so the main server thread does not block on database IO. The name caches
 * (knownUsers, canonical, uuid/name maps) are kept in memory for command UI.</p>
 */
public final class DatabaseManager {

    /**
     * Key in lastQueries for every sender that is not a Player, so the console and other
     * non-player senders share one stored query.
     */
    public static final UUID CONSOLE_KEY = new UUID(0, 0);
    /** Column list of the row SELECT — keep in sync with {@link #map}. */
    private static final String SELECT_ROWS =
            "SELECT id, time_millis, type, player_name, uuid, action, data, world, "
                    + "x, y, z, old_data, old_extra, amount, meta, rolled_back FROM logs WHERE ";
    /**
     * Most ids per statement in applyFlags; for example 2500 ids are written as three statements
     * of 1000, 1000 and 500 ids.
     */
    private static final int FLAG_CHUNK = 1000;

    /**
     * Source of the settings, blacklist, logger, consumer state and optional network bridge used
     * below.
     */
    private final UniversalProtect plugin;
    /** Single worker: serializes all DB work off the main thread. */
    private final ExecutorService executor;
    /**
     * Set by the thread factory when the executor first creates its worker, which happens on the
     * first submit; volatile so that call sees it from other threads.
     */
    private volatile Thread dbThread; // identity captured via the executor thread factory
    /**
     * Lock-free buffer filled from any thread by log and drained only by flush.
     */
    private final Queue<LogEntry> queue = new ConcurrentLinkedQueue<>();
    /**
     * Rows from the last failed insert, put at the front of the next batch; plain ArrayList
     * because it is only touched inside the synchronized flush.
     */
    private final List<LogRow> retry = new ArrayList<>();
    /**
     * Next id to hand out, set to MAX(id)+1 in the constructor and again in switchTo; ids are
     * assigned in memory, not by the database.
     */
    private final AtomicLong nextId = new AtomicLong(1);

    /**
     * Volatile because switchTo can replace it while tasks are queued; tasks read it when they
     * run, so a task submitted before a switch may use the new connection.
     */
    private volatile Connection connection;
    /**
     * Switched together with the connection; decides SQL dialect details such as NOCASE,
     * transactions and the delete form.
     */
    private volatile DbType type;
    /**
     * Read by worker tasks: markRolledBack records replays while it is true, and purge and
     * autoPurge refuse to run.
     */
    private volatile boolean migrating;
    /** Rollback-flag updates made while a migration runs, kept for replay. */
    private final List<Object[]> flagReplay = Collections.synchronizedList(new ArrayList<>());

    /**
     * Lowercase name to every uuid that has registered it, so one typed name can match several
     * players.
     */
    private final Map<String, Set<String>> nameToUuids = new ConcurrentHashMap<>();
    /**
     * Lowercase name to its last registered spelling; loadUsers adds log-row names with
     * putIfAbsent, so spellings from up_names win.
     */
    private final Map<String, String> canonical = new ConcurrentHashMap<>();
    /**
     * Latest registered name per uuid; playerSeen compares against it to detect a name change.
     */
    private final Map<String, String> uuidToName = new ConcurrentHashMap<>();
    /**
     * Every name recorded for a uuid, used by resolve to widen a lookup to past names.
     */
    private final Map<String, Set<String>> uuidToNames = new ConcurrentHashMap<>();
    /**
     * Names from up_names, log rows, joins and every logged entry, returned live by getKnownUsers.
     */
    private final Set<String> knownUsers = ConcurrentHashMap.newKeySet();

    /** Last lookup per sender, with the page that was shown. */
    private final Map<UUID, Query> lastQueries = new ConcurrentHashMap<>();

    /**
     * Order matters: the connection must exist before the id seed and name load read from it, and
     * the timer starts last. A failure in connect or readMaxId propagates to the caller.
     */
    public DatabaseManager(final UniversalProtect plugin, final DbType type) throws Exception {
        this.plugin = plugin;
        this.type = type;
        // The factory records its thread so call can tell when it is already running on the
        // worker.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            final Thread t = new Thread(r, "UniversalProtect-DB");
            dbThread = t;
            return t;
        });
        this.connection = type.connect(plugin);
        // On an empty table MAX(id) is NULL and getLong returns 0, so ids start at 1; with a
        // largest id of 41 the next row gets 42.
        nextId.set(readMaxId(connection) + 1);
        // Runs on the constructing thread before any worker task, so name lookups work from the
        // first command on.
        loadUsers();
        // The timer only submits; the flush itself runs on the DB worker, so the timer thread
        // never touches the connection.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> submit(this::flush), 40, 40);
    }

    // ---------- accessors ----------

    public DbType type() { return type; }
    /**
     * Package-private accessors expose the live connection, worker and id counter so other classes
     * in the package can run work on the same thread and connection.
     */
    Connection connection() { return connection; }
    ExecutorService executor() { return executor; }
    AtomicLong nextId() { return nextId; }
    public boolean isMigrating() { return migrating; }

    /**
     * Starting a migration empties flagReplay so only changes made during this migration are kept;
     * ending it leaves the list for replay.
     */
    void setMigrating(final boolean m) {
        this.migrating = m;
        if (m) {
            flagReplay.clear();
        }
    }

    /**
     * Returns the live synchronized list; iterating it needs a lock on the list itself, as
     * Collections.synchronizedList requires.
     */
    List<Object[]> flagReplay() { return flagReplay; }

    // ---------- threading ----------

    /** Fire-and-forget on the DB thread. Callable from any thread. */
    public void submit(final Runnable r) {
        // The isShutdown check skips work after close; the catch covers a shutdown that happens
        // between the check and submit.
        if (!executor.isShutdown()) {
            try {
                executor.submit(r);
            } catch (final RejectedExecutionException ignored) {
                // shutdown race — dropping the task is correct
            }
        }
    }

    /**
     * Run DB work on the DB thread and wait for the result. Re-entrant: a call
     * from the DB thread itself executes inline instead of deadlocking.
     */
    public <T> T call(final Callable<T> task) throws Exception {
        // Blocking on its own future would deadlock the single worker, so a call from the worker
        // runs the task directly.
        if (Thread.currentThread() == dbThread) {
            return task.call();
        }
        // Waits at most 60 seconds; a timeout throws TimeoutException while the task may still
        // run, and a task failure arrives wrapped in ExecutionException.
        return executor.submit(task).get(60, TimeUnit.SECONDS);
    }

    // ---------- id seed ----------

    private static long readMaxId(final Connection c) throws SQLException {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT MAX(id) FROM logs")) {
            // MAX over no rows still returns one row with NULL, which getLong turns into 0.
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }

    /** SQL task that may throw a checked {@link SQLException} (the JDK {@code Runnable} may not). */
    @FunctionalInterface
    public interface SqlTask {
        /**
         * May throw SQLException so insert and update code can be passed to withTx without
         * wrapping.
         */
        void run() throws SQLException;
    }

    /** Run {@code task} transactionally (ClickHouse runs it without a transaction). */
    public void withTx(final Connection c, final DbType t, final SqlTask task) throws SQLException {
        // ClickHouse gets no commit or rollback; the task runs in the connection's current
        // auto-commit mode.
        if (t == DbType.CLICKHOUSE) {
            task.run();
            return;
        }
        // Turning auto-commit off opens the transaction that commit or rollback below ends.
        c.setAutoCommit(false);
        try {
            task.run();
            c.commit();
        } catch (SQLException | RuntimeException e) {
            // A failing rollback is swallowed so the exception from the task is the one rethrown.
            try {
                c.rollback();
            } catch (SQLException ignored) {
                /* rollback best-effort */
            }
            // Rethrows the original exception with its own type, so callers such as flush can
            // react to an SQLException.
            throw e;
        } finally {
            try {
                // Auto-commit is restored on every path so later statements on this shared
                // connection do not run inside a leftover transaction.
                c.setAutoCommit(true);
            } catch (SQLException ignored) {
                /* ignore */
            }
        }
    }

    /**
     * Binds null as a typed SQL NULL (VARCHAR) instead of passing null to setString.
     */
    private static void setStr(final PreparedStatement ps, final int i, final String s) throws SQLException {
        if (s == null) {
            ps.setNull(i, Types.VARCHAR);
        } else {
            ps.setString(i, s);
        }
    }

    /** Insert rows with explicit ids. */
    public static void insertRows(final Connection c, final List<LogRow> rows) throws SQLException {
        // One prepared statement and one batch for all rows; the column order matches SELECT_ROWS
        // and map, and ids come from the caller.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO logs (id, time_millis, type, player_name, uuid, action, data, world, "
                        + "x, y, z, old_data, old_extra, amount, meta, rolled_back) "
                        + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
            for (final LogRow r : rows) {
                ps.setLong(1, r.id());
                ps.setLong(2, r.time());
                setStr(ps, 3, r.type());
                setStr(ps, 4, r.player());
                setStr(ps, 5, r.uuid());
                setStr(ps, 6, r.action());
                setStr(ps, 7, r.data());
                // A null world is stored as an empty string, not NULL.
                setStr(ps, 8, r.world() == null ? "" : r.world());
                ps.setInt(9, r.x());
                ps.setInt(10, r.y());
                ps.setInt(11, r.z());
                setStr(ps, 12, r.oldData());
                setStr(ps, 13, r.oldExtra());
                ps.setInt(14, r.amount());
                setStr(ps, 15, r.meta());
                // The boolean is stored as 1 or 0; map reads any non-zero value as true.
                ps.setInt(16, r.rolledBack() ? 1 : 0);
                ps.addBatch();
            }
            // Sends the whole batch at once; withTx makes it atomic except on ClickHouse.
            ps.executeBatch();
        }
    }

    // ---------- names ----------

    private void loadUsers() {
        // Ordered by first_seen so each uuid's names are registered oldest first and uuidToName
        // and canonical end on the latest name.
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT uuid, name FROM up_names ORDER BY first_seen")) {
            while (rs.next()) {
                registerName(rs.getString(1), rs.getString(2));
            }
        } catch (Exception e) {
            // A failure is only logged; construction continues with whatever was loaded.
            plugin.getLogger().warning("Could not load name history: " + e.getMessage());
        }
        // seed known names from existing log rows (at most 20000 distinct names)
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT DISTINCT player_name FROM logs WHERE player_name IS NOT NULL LIMIT 20000")) {
            // Names from log rows go only into knownUsers and canonical, with no uuid link, so
            // they match in lookups by literal name only.
            while (rs.next()) {
                final String name = rs.getString(1);
                // Null and empty names are skipped so they never reach the name sets.
                if (name != null && !name.isEmpty()) {
                    knownUsers.add(name);
                    canonical.putIfAbsent(name.toLowerCase(Locale.ROOT), name);
                }
            }
        } catch (Exception ignored) {
            // up_names alone is enough
        }
    }

    /**
     * Updates all five name structures; for uuid U registering Steve then Alex, steve and alex
     * both map to U, U holds both names, and U's current name is Alex.
     */
    private void registerName(final String uuid, final String name) {
        if (uuid == null || name == null) {
            return;
        }
        // Lowercasing with Locale.ROOT keeps keys stable regardless of the server locale.
        final String lc = name.toLowerCase(Locale.ROOT);
        nameToUuids.computeIfAbsent(lc, k -> ConcurrentHashMap.newKeySet()).add(uuid);
        uuidToNames.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet()).add(name);
        uuidToName.put(uuid, name);
        canonical.put(lc, name);
        knownUsers.add(name);
    }

    /** Record a joining player's name; logs a {@code username} entry on change. */
    public void playerSeen(final UUID id, final String name) {
        // Both id and name must be non-null; name.equals would throw on a null name.
        final String u = id.toString();
        final String prev = uuidToName.get(u);
        // An unchanged name returns at once, so a player rejoining under the same name writes
        // nothing.
        if (name.equals(prev)) {
            return;
        }
        // The in-memory maps change immediately on the calling thread; only the up_names insert
        // waits for the worker.
        registerName(u, name);
        // Captured once so the up_names row and the username log entry share a timestamp.
        final long now = System.currentTimeMillis();
        // Adds one history row per new name; a failed insert is logged and the in-memory maps keep
        // the name anyway.
        submit(() -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO up_names (uuid, name, first_seen) VALUES (?,?,?)")) {
                ps.setString(1, u);
                ps.setString(2, name);
                ps.setLong(3, now);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().warning("Could not store name history: " + e.getMessage());
            }
        });
        // A username entry is logged only on an actual change from a known earlier name and only
        // when the log.usernames option is on.
        if (prev != null && plugin.settings().opt("log.usernames", null)) {
            // The data records the change, for example "Steve -> Alex".
            log(new LogEntry(now, "username", name, u, "username", prev + " -> " + name, "", 0, 0, 0,
                    null, null, 1, null));
        }
    }

    /**
     * Returns the live set, so later additions show through.
     */
    public Set<String> getKnownUsers() { return knownUsers; }

    /**
     * Returns the live set for a known uuid, or an empty immutable set.
     */
    public Set<String> namesOf(final String uuid) {
        final Set<String> s = uuidToNames.get(uuid);
        return s == null ? Set.of() : s;
    }

    /**
     * Null when the uuid has never been registered.
     */
    public String currentName(final String uuid) { return uuidToName.get(uuid); }

    /** Resolve a typed player name (current or historic) to uuids + all their names. */
    private void resolve(final String input, final Set<String> uuids, final Set<String> names) {
        // Lowercased to match the keys of canonical and nameToUuids.
        final String lc = input.toLowerCase(Locale.ROOT);
        // Both the stored spelling and the typed text are added; typing steve when canonical holds
        // Steve yields Steve and steve.
        names.add(canonical.getOrDefault(lc, input));
        names.add(input);
        // For a known name every uuid and each of its past names are added, so rows logged under
        // an old name still match.
        final Set<String> us = nameToUuids.get(lc);
        if (us == null) {
            return; // unknown name: fall back to a literal name match only
        }
        for (final String u : us) {
            uuids.add(u);
            names.addAll(namesOf(u));
        }
    }

    // ---------- write queue ----------

    /** Enqueue an entry. */
    public void log(final LogEntry e) {
        // While the consumer is inactive, entries are dropped before they reach knownUsers.
        if (!plugin.isConsumerActive()) {
            return;
        }
        // The player counts as known even if the blacklist then drops the entry.
        if (e.player() != null) {
            knownUsers.add(e.player());
        }
        // Blocked entries never reach the queue or the PreLogEvent.
        if (plugin.blacklist().isBlocked(e)) {
            return;
        }
        // Nothing else happens here; the event, id and insert all come later in flush on the
        // worker.
        queue.add(e);
    }

    /** Log an action together with its old data. */
    public void logAction(final String type, final String playerName, final String action,
                          final String data, final String world, final int x, final int y, final int z,
                          final String oldData, final String oldExtra) {
        // The uuid is left null for these entries.
        log(LogEntry.of(type, playerName, null, action, data, world, x, y, z)
                .withOld(oldData, oldExtra));
    }

    /** Snapshot of the not-yet-flushed queue. */
    public List<LogEntry> pending() {
        // Copy of the queue at this moment; concurrent adds may or may not show up in it.
        return new ArrayList<>(queue);
    }

    /** Apply {@code PreLogEvent} to one entry; returns the (possibly amended) entry, or null to drop it. */
    private LogEntry fireEvent(final LogEntry e) {
        // skip the event entirely when nobody listens
        if (PreLogEvent.getHandlerList().getRegisteredListeners().length == 0) {
            // With no listeners the entry passes unchanged and no Location or event object is
            // built.
            return e;
        }
        try {
            // Material is derived only for block actions and entity type only for kill and spawn;
            // otherwise both stay null.
            Material mat = null;
            EntityType ent = null;
            final String a = e.action();
            // Block entries whose data starts with frame: get no material.
            if (Actions.BLOCK.contains(a) && e.data() != null && !e.data().startsWith("frame:")) {
                // matchMaterial returns null for an unknown id, leaving mat null.
                mat = Material.matchMaterial(Actions.blockId(e.data()));
            } else if (e.data() != null && ("kill".equals(a) || "spawn".equals(a))) {
                try {
                    // The part before the first colon is uppercased, so zombie:extra becomes
                    // ZOMBIE; an unknown type leaves ent null.
                    ent = EntityType.valueOf(e.data().split(":")[0].toUpperCase(Locale.ROOT));
                } catch (final IllegalArgumentException ignored) {
                    // unknown entity type
                }
            }

            // A null action switches on an empty string and so takes the default branch.
            final PreLogEvent.Action pa = switch (a == null ? "" : a) {
                case "broke" -> PreLogEvent.Action.BLOCK_BREAK;
                case "placed" -> PreLogEvent.Action.BLOCK_PLACE;
                case "use" -> PreLogEvent.Action.PLAYER_INTERACTION;
                // Kill data containing a colon maps to PLAYER_KILL, anything else to ENTITY_KILL.
                case "kill" -> e.data() != null && e.data().contains(":")
                        ? PreLogEvent.Action.PLAYER_KILL : PreLogEvent.Action.ENTITY_KILL;
                case "spawn" -> PreLogEvent.Action.ENTITY_SPAWN;
                case "sign" -> PreLogEvent.Action.SIGN_TEXT;
                case "put", "take" -> PreLogEvent.Action.CONTAINER_TRANSACTION;
                case "command" -> PreLogEvent.Action.PLAYER_COMMAND;
                default -> Actions.ITEM_ALL.contains(a) ? PreLogEvent.Action.ITEM_TRANSACTION
                        : PreLogEvent.Action.UNKNOWN;
            };
            // Text is passed to listeners only for actions in Actions.TEXT.
            final String msg = Actions.TEXT.contains(a) ? e.data() : null;

            // The world is null if the entry has none or it is not loaded.
            final Location loc = new Location(e.world() == null ? null : Bukkit.getWorld(e.world()),
                    e.x(), e.y(), e.z());

            final PreLogEvent evt = new PreLogEvent(
                    e.player(), loc, pa, Actions.cpId(a), mat, ent, msg);
            // Listeners run synchronously on the calling thread, here the DB worker.
            Bukkit.getPluginManager().callEvent(evt);
            // A cancelled event drops the entry, so it gets no id.
            if (evt.isCancelled()) {
                return null; // dropped entirely
            }

            LogEntry out = e;
            // Only the user and location are read back from the event; other event fields do not
            // change the entry.
            if (evt.getUser() != null && !evt.getUser().equals(e.player())) {
                out = out.withUser(evt.getUser());
            }
            final Location nl = evt.getLocation();
            // A changed location without a world is ignored and the original position kept.
            if (nl != null && nl.getWorld() != null) {
                out = out.withLocation(nl.getWorld().getName(),
                        nl.getBlockX(), nl.getBlockY(), nl.getBlockZ());
            }
            return out;
        } catch (final Throwable t) {
            // Catching Throwable means any listener failure logs the unmodified entry.
            return e; // a listener error must never break logging
        }
    }

    /** Move all queued entries into the database. Runs on the DB thread. */
    synchronized void flush() {
        // Read once so the whole batch goes to one connection even if switchTo runs meanwhile.
        final Connection con = connection;
        if (con == null) {
            return;
        }
        // Rows from a failed flush go first, so they are written before newer entries.
        final List<LogRow> batch = new ArrayList<>(retry);
        LogEntry e;
        // Drains entries added while the loop runs as well.
        while ((e = queue.poll()) != null) {
            final LogEntry r = fireEvent(e);
            if (r != null) {
                // Ids are assigned in queue order, and dropped entries take none.
                batch.add(LogRow.fromEntry(nextId.getAndIncrement(), r));
            }
        }
        // Nothing new and nothing to retry: no transaction is opened.
        if (batch.isEmpty()) {
            return;
        }
        try {
            // The whole batch is one transaction outside ClickHouse, so a failure writes none of
            // it.
            withTx(con, type, () -> insertRows(con, batch));
            retry.clear();
        } catch (final SQLException ex) {
            // The full batch, old retry rows plus new, becomes the retry list with its ids kept;
            // five failed rows plus three new ones make eight next time.
            retry.clear();
            retry.addAll(batch); // try again on the next flush
            plugin.getLogger().warning("Could not write log batch (will retry): " + ex.getMessage());
        }
    }

    /** Synchronous flush on the DB thread. */
    public void flushNow() {
        // Blocks up to 60 seconds, or runs inline on the worker; any failure or timeout is
        // ignored.
        try {
            call(() -> {
                flush();
                return null;
            });
        } catch (final Exception ignored) {
            // best effort
        }
    }

    // ---------- query building ----------

    private static String placeholders(final int n) {
        // Joins n question marks, so 3 gives ?,?,?.
        return String.join(",", java.util.Collections.nCopies(n, "?"));
    }

    /** SQLite matches user names case-insensitively. */
    private String nameColumn() {
        // SQLite compares with COLLATE NOCASE, so Steve and steve match; other engines compare as
        // stored.
        return type == DbType.SQLITE ? "player_name COLLATE NOCASE" : "player_name";
    }

    /**
     * Appends one AND or AND NOT group matching the given users by uuid or by name, adding its
     * bind values to args in placeholder order.
     */
    private void userClause(final StringBuilder sb, final List<Object> args, final List<String> input, final boolean negate) {
        // No users given adds no condition.
        if (input == null || input.isEmpty()) {
            return;
        }
        final Set<String> uuids = new LinkedHashSet<>();
        final Set<String> names = new LinkedHashSet<>();
        for (final String n : input) {
            resolve(n, uuids, names);
        }
        final StringBuilder cl = new StringBuilder("(");
        // When negating, NULL uuid and name are read as empty strings so NOT(...) yields true
        // rather than NULL, keeping rows without a uuid; the negated name column has no NOCASE.
        final String uc = negate ? "coalesce(uuid, '')" : "uuid";
        final String nc = negate ? "coalesce(player_name, '')" : nameColumn();
        // match by uuid where known, otherwise by any of the resolved names
        if (!uuids.isEmpty()) {
            // Input Steve resolved to uuid U with names Steve and Alex gives (uuid IN (?) OR
            // player_name IN (?,?)) with args U, Steve, Alex.
            cl.append(uc).append(" IN (").append(placeholders(uuids.size())).append(")");
            args.addAll(uuids);
            cl.append(" OR ");
        }
        cl.append(nc).append(" IN (").append(placeholders(names.size())).append(")");
        args.addAll(names);
        cl.append(")");
        // The group is parenthesized so its OR does not bind with the surrounding ANDs.
        sb.append(negate ? " AND NOT " : " AND ").append(cl);
    }

    /**
     * Build the WHERE fragment for a query. {@code args} receives the bind values.
     */
    public String buildWhere(final Query q, final List<Object> args) {
        // Read once so the whole clause uses one dialect even if switchTo runs meanwhile.
        final DbType t = type;
        // 1=1 lets every condition start with AND, and an empty Query matches all rows.
        final StringBuilder sb = new StringBuilder("1=1");
        if (q.type != null) {
            sb.append(" AND type = ?");
            args.add(q.type);
        }
        userClause(sb, args, q.users, false);
        userClause(sb, args, q.excludeUsers, true);
        if (q.actions != null && !q.actions.isEmpty()) {
            sb.append(" AND action IN (").append(placeholders(q.actions.size())).append(")");
            args.addAll(q.actions);
        }
        // Values of 0 or less mean no bound; since is inclusive and until exclusive.
        if (q.since > 0) {
            sb.append(" AND time_millis >= ?");
            args.add(q.since);
        }
        if (q.until > 0) {
            sb.append(" AND time_millis < ?");
            args.add(q.until);
        }
        if (q.worlds != null && !q.worlds.isEmpty()) {
            sb.append(" AND world IN (").append(placeholders(q.worlds.size())).append(")");
            args.addAll(q.worlds);
        }
        // A negative radius disables the box; radius 0 matches one block, and x=100 with radius 5
        // covers 95 to 105 on each axis, a cube.
        if (q.radius >= 0) {
            sb.append(" AND x BETWEEN ? AND ? AND y BETWEEN ? AND ? AND z BETWEEN ? AND ?");
            args.add(q.x - q.radius);
            args.add(q.x + q.radius);
            args.add(q.y - q.radius);
            args.add(q.y + q.radius);
            args.add(q.z - q.radius);
            args.add(q.z + q.radius);
        }
        // Include terms are joined with OR, so any one of them matches, while each exclude term
        // adds its own AND NOT; it reads NULL data as '', so rows without data are kept.
        if (!q.include.isEmpty()) {
            sb.append(" AND (");
            for (int i = 0; i < q.include.size(); i++) {
                if (i > 0) {
                    sb.append(" OR ");
                }
                // Each dialect supplies its own substring SQL and matching bind value.
                sb.append(t.containsSql("data"));
                args.add(t.containsArg(q.include.get(i)));
            }
            sb.append(")");
        }
        for (final String ex : q.exclude) {
            sb.append(" AND NOT (").append(t.containsSql("coalesce(data, '')")).append(")");
            args.add(t.containsArg(ex));
        }
        // Filter terms are prefix matches through the dialect's startsSql, joined with OR like
        // include terms.
        if (!q.filterInclude.isEmpty()) {
            sb.append(" AND (");
            for (int i = 0; i < q.filterInclude.size(); i++) {
                if (i > 0) {
                    sb.append(" OR ");
                }
                sb.append(t.startsSql("data"));
                args.add(t.startsArg(q.filterInclude.get(i)));
            }
            sb.append(")");
        }
        // Each prefix exclusion adds its own AND NOT on the raw data column.
        for (final String ex : q.filterExclude) {
            sb.append(" AND NOT (").append(t.startsSql("data")).append(")");
            args.add(t.startsArg(ex));
        }
        // Returns only the clause; args now holds its bind values in placeholder order.
        return sb.toString();
    }

    /**
     * Positions are 1-based; setObject lets the driver pick the SQL type from each Java value.
     */
    private static void bind(final PreparedStatement ps, final List<Object> args) throws SQLException {
        for (int i = 0; i < args.size(); i++) {
            ps.setObject(i + 1, args.get(i));
        }
    }

    /**
     * Reads by position, so it depends on the column order of SELECT_ROWS.
     */
    static LogRow map(final ResultSet rs) throws SQLException {
        return new LogRow(rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getString(4),
                rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8),
                rs.getInt(9), rs.getInt(10), rs.getInt(11), rs.getString(12), rs.getString(13),
                rs.getInt(14), rs.getString(15), rs.getInt(16) != 0);
    }

    /**
     * Execute a query and return its rows. {@code extra}/{@code extraArgs} add a
     * further WHERE fragment and its bind values.
     * Runs on the calling thread — always call from the DB thread.
     */
    public List<LogRow> selectRows(final Query q, final boolean ascending, final long limit, final long offset,
                                   final String extra, final List<Object> extraArgs) throws SQLException {
        // Args are ordered as the placeholders appear: the WHERE values, then extraArgs, then
        // limit and offset.
        final List<Object> args = new ArrayList<>();
        String sql = SELECT_ROWS + buildWhere(q, args)
                + (extra == null ? "" : " AND " + extra);
        if (extraArgs != null) {
            args.addAll(extraArgs);
        }
        final String dir = ascending ? "ASC" : "DESC";
        // id breaks ties between rows in the same millisecond, so paging stays stable.
        sql += " ORDER BY time_millis " + dir + ", id " + dir;
        // A limit of 0 or less returns every row; a negative offset is raised to 0.
        if (limit > 0) {
            sql += " LIMIT ? OFFSET ?";
            args.add(limit);
            args.add(Math.max(0, offset));
        }
        final List<LogRow> out = new ArrayList<>();
        // Uses the current connection on the calling thread, with no flush first.
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, args);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(map(rs));
                }
            }
        }
        return out;
    }

    /**
     * Runs on the calling thread, like selectRows, and returns 0 when no row comes back.
     */
    public long count(final Query q) throws SQLException {
        final List<Object> args = new ArrayList<>();
        final String sql = "SELECT COUNT(*) FROM logs WHERE " + buildWhere(q, args);
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, args);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    // ---------- command-facing operations (async, message the sender) ----------

    public Query getLastQuery(final CommandSender s) {
        // Null until the sender has run a paged lookup.
        return lastQueries.get(keyOf(s));
    }

    public static UUID keyOf(final CommandSender s) {
        // Players are keyed by their uuid, everything else by CONSOLE_KEY.
        return s instanceof Player p ? p.getUniqueId() : CONSOLE_KEY;
    }

    /** Run a lookup on the DB thread: summary, count or one page of rows. */
    public void lookup(final CommandSender sender, final Query q) {
        // The whole lookup runs on the DB worker, so it reads the connection and flushes without
        // crossing threads.
        submit(() -> {
            try {
                // Flushing first makes entries queued just before the command visible to the
                // query.
                flush();
                // The summary shows the 20 largest player_name and action pairs, grouped by stored
                // name rather than uuid.
                if (q.hasTag("summary")) {
                    // grouped per user and action
                    final List<Object> args = new ArrayList<>();
                    final String sql = "SELECT player_name, action, COUNT(*) c FROM logs WHERE "
                            + buildWhere(q, args) + " GROUP BY player_name, action ORDER BY c DESC LIMIT 20";
                    final List<String[]> rows = new ArrayList<>();
                    try (PreparedStatement ps = connection.prepareStatement(sql)) {
                        bind(ps, args);
                        try (ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) {
                                rows.add(new String[]{rs.getString(1), rs.getString(2),
                                        String.valueOf(rs.getLong(3))});
                            }
                        }
                    }
                    LookupView.summary(sender, rows);
                    return;
                }
                // One count serves the count tag, the empty check and the page math.
                final long total = count(q);
                if (q.hasTag("count")) {
                    LookupView.count(sender, total);
                    return;
                }
                if (total == 0) {
                    LookupView.none(sender);
                    return;
                }
                // At least one line per page, so the division below never divides by zero.
                final int lines = Math.max(1, q.lines);
                // Ceiling division: 45 rows at 10 lines make 5 pages.
                final int pages = (int) ((total + lines - 1L) / lines);
                // The page is clamped, so page 9 of 5 shows page 5 and page 0 shows page 1.
                final int page = Math.min(Math.max(1, q.page), pages);
                // Stored with the page actually shown, so later calls to getLastQuery see it.
                lastQueries.put(keyOf(sender), q.withPage(page));
                // Newest first; page 3 at 10 lines skips 20 rows.
                final List<LogRow> rows = selectRows(q, false, lines, (long) (page - 1) * lines, null, null);
                LookupView.page(sender, q, rows, page, pages, total, this);
                // Rows also go out through the network bridge, only for player senders and only
                // when one exists.
                if (sender instanceof Player p && plugin.network() != null) {
                    plugin.network().sendResults(p, rows);
                }
            } catch (final Exception e) {
                plugin.getLogger().warning("Lookup failed: " + e.getMessage());
                e.printStackTrace();
                Msg.err(sender, "Lookup failed, see console.");
            }
        });
    }

    /** Mark/unmark rows rolled back, chunked. */
    public void markRolledBack(final List<Long> ids, final boolean rolled) {
        // Null or empty input submits nothing.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // Copied on the calling thread, so later changes to the caller's list do not reach the
        // task.
        final List<Long> copy = new ArrayList<>(ids);
        submit(() -> {
            // migration running: also keep the change for replay
            if (migrating) {
                // The replay record is added before the update, and the update still goes to the
                // current connection.
                flagReplay.add(new Object[]{copy, rolled});
            }
            try {
                // Connection and type are read when the task runs, so after a switch the update
                // goes to the new database.
                applyFlags(connection, type, copy, rolled);
            } catch (final SQLException e) {
                plugin.getLogger().warning("Could not update rollback flags: " + e.getMessage());
            }
        });
    }

    /**
     * Ids are written into the SQL as numbers and handed to the dialect's flagSql, one statement
     * per chunk; a chunk of 1, 2 and 3 becomes 1,2,3.
     */
    static void applyFlags(final Connection c, final DbType t, final List<Long> ids, final boolean rolled) throws SQLException {
        for (int i = 0; i < ids.size(); i += FLAG_CHUNK) {
            final StringBuilder sb = new StringBuilder();
            // The end index is capped, so the last chunk may be shorter.
            for (final long id : ids.subList(i, Math.min(ids.size(), i + FLAG_CHUNK))) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(id);
            }
            // Chunks run without a shared transaction, so chunks done before a failure stay
            // applied.
            try (Statement st = c.createStatement()) {
                st.execute(t.flagSql(rolled, sb.toString()));
            }
        }
    }

    /** Synchronous purge — DB thread only. Returns the number of removed rows. */
    public long purgeNow(final Query q) throws SQLException {
        // Flushes first so queued entries that match are deleted too.
        flush();
        final List<Object> args = new ArrayList<>();
        final String where = buildWhere(q, args);
        long count;
        try (PreparedStatement ps = connection.prepareStatement("SELECT COUNT(*) FROM logs WHERE " + where)) {
            bind(ps, args);
            try (ResultSet rs = ps.executeQuery()) {
                count = rs.next() ? rs.getLong(1) : 0;
            }
        }
        // Nothing matches: the delete is skipped.
        if (count == 0) {
            return 0;
        }
        // ClickHouse gets the WHERE with its values inlined by DbType.inline and runs it as a
        // plain statement; other engines bind the same values.
        if (type == DbType.CLICKHOUSE) {
            try (Statement st = connection.createStatement()) {
                st.execute(type.deleteSql(DbType.inline(where, args)));
            }
        } else {
            try (PreparedStatement ps = connection.prepareStatement(type.deleteSql(where))) {
                bind(ps, args);
                ps.executeUpdate();
            }
        }
        // Returns the count taken before the delete, not the driver's update count.
        return count;
    }

    /** Purge older than {@code until} (optional) and optionally optimize. */
    public void purge(final CommandSender sender, final Query q, final boolean optimize, final boolean silent) {
        // Runs on the DB worker; purges, optimizes and messages the sender there.
        submit(() -> {
            // Refused during a migration so rows are not removed while being copied.
            if (migrating) {
                Msg.err(sender, "A database migration is running. Try again afterwards.");
                return;
            }
            try {
                long removed = 0;
                // Rows are removed only when until is set; otherwise only optimize can run.
                if (q.until > 0) {
                    if (!silent) {
                        Msg.info(sender, "Purging data... this may take a while.");
                    }
                    removed = purgeNow(q);
                }
                if (optimize) {
                    if (!silent) {
                        Msg.info(sender, "Optimizing " + type.id() + " database (#optimize)...");
                    }
                    type.optimize(connection);
                }
                // With both steps this reads Purge complete, the count, then Database optimized;
                // with neither the message is empty.
                Msg.ok(sender, (q.until > 0 ? "Purge complete. Removed <white>" + removed + "</white> rows."
                        : "") + (optimize ? (q.until > 0 ? " " : "") + "Database optimized." : ""));
            } catch (final Exception e) {
                e.printStackTrace();
                Msg.err(sender, "Purge failed, see console.");
            }
        });
    }

    /** Off-thread purge of rows older than {@code days} days. */
    public void autoPurge(final int days) {
        // Submitted to the worker like other DB work; failures are only logged.
        submit(() -> {
            if (migrating) {
                return; // cannot purge from the source mid-copy
            }
            try {
                final Query q = new Query();
                // The long literal keeps the multiplication in long: 30 days is 2,592,000,000 ms,
                // more than an int can hold.
                q.until = System.currentTimeMillis() - days * 86_400_000L;
                final long del = purgeNow(q);
                if (del > 0) {
                    plugin.getLogger().info("Auto-purge removed " + del + " rows older than " + days + " days.");
                }
            } catch (final Exception e) {
                plugin.getLogger().warning("Auto-purge failed: " + e.getMessage());
            }
        });
    }

    /** Row counts per type plus engine, size and queue info. */
    public void stats(final CommandSender sender) {
        // Runs on the DB worker and reports per-type counts, engine, size and queue length to the
        // sender.
        submit(() -> {
            try {
                // Flushes first so the counts include entries that were queued.
                flush();
                long total = 0;
                final List<String[]> lines = new ArrayList<>();
                try (Statement st = connection.createStatement();
                     ResultSet rs = st.executeQuery(
                             "SELECT type, COUNT(*) FROM logs GROUP BY type ORDER BY 2 DESC")) {
                    while (rs.next()) {
                        final long c = rs.getLong(2);
                        total += c;
                        lines.add(new String[]{rs.getString(1), String.valueOf(c)});
                    }
                }
                // A negative size means the engine has no local file, shown as n/a.
                final long size = type.fileSize(plugin);
                Msg.header(sender, "Statistics");
                Msg.kv(sender, "Engine", type.id());
                Msg.kv(sender, "Rows", String.valueOf(total));
                Msg.kv(sender, "Size", size < 0 ? "n/a (remote)"
                        : String.format(Locale.ROOT, "%.2f MB", size / 1_048_576.0));
                // The queue length after the flush above, so only entries that arrived since then.
                Msg.kv(sender, "Queue", String.valueOf(queue.size()));
                for (final String[] l : lines) {
                    Msg.item(sender, Msg.esc(l[0]), l[1]);
                }
                Msg.footer(sender);
            } catch (final Exception e) {
                e.printStackTrace();
                Msg.err(sender, "Stats failed, see console.");
            }
        });
    }

    /** Swap in a migrated connection and close the old one. */
    void switchTo(final DbType newType, final Connection newCon, final long maxId) {
        // Kept so the old connection can be closed once the new one is in place.
        final Connection old = connection;
        connection = newCon;
        type = newType;
        // maxId is the largest id in the new database, so the next row gets maxId+1.
        nextId.set(maxId + 1);
        try {
            if (old != null) {
                old.close();
            }
        } catch (final SQLException ignored) {
            // old connection is going away either way
        }
    }

    /** Flush and close — plugin disable. */
    public void close() {
        try {
            // Shutdown stops new submissions, since submit checks isShutdown, while queued tasks
            // may run for up to 15 seconds.
            executor.shutdown();
            try {
                executor.awaitTermination(15, TimeUnit.SECONDS);
            } catch (final InterruptedException ignored) {
                // Restores the interrupt flag so the caller can still see the interrupt.
                Thread.currentThread().interrupt();
            }
            // write whatever is still queued on the calling thread
            flush();
            if (connection != null) {
                connection.close();
            }
        } catch (final Exception ignored) {
            // shutting down
        }
    }

    /** Resolve a world name back to a loaded world (may be null). */
    public static World world(final String name) {
        // A null name gives null without calling Bukkit.
        return name == null ? null : Bukkit.getWorld(name);
    }
}
