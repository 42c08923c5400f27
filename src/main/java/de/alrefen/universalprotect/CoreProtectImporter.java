/*
 * Copies history rows from another plugin's SQLite or MySQL database into the local log as a
 * background job. start checks the command arguments, builds a JDBC URL and claims the single
 * running flag, then starts a daemon thread that calls run. run opens the source, refuses a repeat
 * import unless forced, loads the id lookup tables into a Ctx, pages each source table through
 * copyTable with its own RowMapper, and finally merges the name history. Mapped rows carry id 0
 * until write reserves real ids from the shared counter and inserts each chunk in one transaction.
 * Every row is tagged with TAG, which is what alreadyImported counts.
 */
package de.alrefen.universalprotect;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;

/**
 * CoreProtect history importer. Reads the CoreProtect database (SQLite or
 * MySQL, opened <em>read only</em>) and writes every row it can map into the
 * UniversalProtect log.
 *
 * <p>What is imported:
 * <ul>
 *   <li>block changes (placed / broken), block interactions and kills</li>
 *   <li>container access (taken / put)</li>
 *   <li>signs</li>
 *   <li>chat, commands and sessions</li>
 *   <li>item moves — only with the {@code --items} flag</li>
 *   <li>the name history of every known player</li>
 * </ul>
 *
 * <p>Container and entity rows are searchable but cannot be rolled back.
 */
public final class CoreProtectImporter {

    /** meta tag on every imported row; drives the duplicate guard. */
    static final String TAG = "cp-import";

    /**
     * Rows fetched per page in copyTable; each page is written as one batch, so this also bounds
     * how many LogRow objects are held at once.
     */
    private static final int CHUNK = 5000;
    /**
     * Old state written for placed blocks, and one of the three ids isAir treats as no block.
     */
    private static final String AIR = "minecraft:air";

    /**
     * Receives progress and results for whoever ran the command; apart from the early checks in
     * start, every call comes from the background import thread.
     */
    public interface Reporter {
        void info(String msg);
        void ok(String msg);
        void err(String msg);
    }

    private final DatabaseManager db;
    private final Logger log;
    /**
     * Applied to every resolved world name in world(), so source world names can be renamed on the
     * way in; unknown world ids never reach it.
     */
    private final UnaryOperator<String> worldMapper;
    /**
     * Set by compareAndSet in start and cleared only in the worker thread's finally block, so at
     * most one import runs at a time.
     */
    private final AtomicBoolean running = new AtomicBoolean();

    public CoreProtectImporter(DatabaseManager db, Logger log, UnaryOperator<String> worldMapper) {
        this.db = db;
        this.log = log;
        this.worldMapper = worldMapper;
    }

    public boolean isRunning() { return running.get(); }

    // ---- command entry: args = {"import-coreprotect", mode, ...}; async ----

    public void start(Reporter rep, String[] args) {
        // Checked before any argument parsing, so nothing is opened while the target database is
        // migrating.
        if (db.isMigrating()) {
            rep.err("A database migration is running. Try again afterwards.");
            return;
        }
        // Positional values in order (mode, then the mode's own values); flags may appear anywhere
        // after args[0].
        List<String> pos = new ArrayList<>();
        boolean force = false, items = false;
        String prefix = "co_";
        // Starts at 1 because args[0] is the subcommand name itself.
        for (int i = 1; i < args.length; i++) {
            String a = args[i];
            // Flags match without regard to case; the prefix value is cut at index 9, the length
            // of "--prefix=", so "--PREFIX=cp_" yields "cp_" with its own case kept.
            if (a.equalsIgnoreCase("--force")) force = true;
            else if (a.equalsIgnoreCase("--items")) items = true;
            else if (a.toLowerCase(Locale.ROOT).startsWith("--prefix=")) prefix = a.substring(9);
            else pos.add(a);
        }
        // The prefix is joined into every source table name, so only letters, digits and
        // underscores pass; an empty prefix is accepted and means unprefixed table names.
        if (!prefix.matches("[A-Za-z0-9_]*")) {
            rep.err("Invalid table prefix.");
            return;
        }
        if (pos.isEmpty()) {
            rep.err(USAGE);
            return;
        }
        // Lower-cased, so "SQLite" and "MYSQL" select the same branches as the lower-case forms.
        String mode = pos.get(0).toLowerCase(Locale.ROOT);
        final String url, user, password;
        switch (mode) {
            case "sqlite" -> {
                // Without a path the default file is used, resolved relative to the working
                // directory.
                String path = pos.size() > 1 ? pos.get(1) : "plugins/CoreProtect/database.db";
                File f = new File(path);
                if (!f.isFile()) {
                    rep.err("CoreProtect database not found: " + path);
                    return;
                }
                // The absolute path goes into the URL, so the isFile check above and the driver
                // refer to the same file.
                url = "jdbc:sqlite:" + f.getAbsolutePath();
                user = null;
                password = null;
            }
            case "mysql" -> {
                // Host, database and user are required; a fifth positional value is the password,
                // otherwise it is empty.
                if (pos.size() < 4) {
                    rep.err(USAGE);
                    return;
                }
                String hostPort = pos.get(1);
                String host = hostPort;
                String port = "3306";
                // Splits at the last colon only when it is not the first character: "h:3307" gives
                // host "h" and port "3307", while "h" or ":3307" keeps the whole value as host
                // with port 3306.
                int colon = hostPort.lastIndexOf(':');
                if (colon > 0) {
                    host = hostPort.substring(0, colon);
                    port = hostPort.substring(colon + 1);
                }
                // Host, port and database name go straight into the URL, so each is held to a
                // narrow character set; a ":3307" host with its leading colon fails here.
                if (!host.matches("[A-Za-z0-9._-]+") || !port.matches("\\d+")
                    || !pos.get(2).matches("[A-Za-z0-9_$-]+")) {
                    rep.err("Invalid host, port or database name.");
                    return;
                }
                url = "jdbc:mysql://" + host + ":" + port + "/" + pos.get(2)
                    + "?characterEncoding=utf8&useSSL=false&allowPublicKeyRetrieval=true";
                user = pos.get(3);
                password = pos.size() > 4 ? pos.get(4) : "";
            }
            default -> {
                rep.err(USAGE);
                return;
            }
        }
        // Claimed only after all validation, so a rejected command never leaves the flag set; a
        // second start while a job runs is turned away.
        if (!running.compareAndSet(false, true)) {
            rep.err("An import is already running.");
            return;
        }
        // Effectively final copies for the lambda below.
        final String fPrefix = prefix;
        final boolean fForce = force, fItems = items;
        // Any Throwable from run, errors included, is logged and reported, and the finally always
        // releases the running flag, even after an early return inside run.
        Thread t = new Thread(() -> {
            try {
                run(rep, mode, url, user, password, fPrefix, fForce, fItems);
            } catch (Throwable e) {
                log.warning("CoreProtect import failed: " + e);
                rep.err("Import failed: " + e.getMessage() + " (see console)");
            } finally {
                running.set(false);
            }
        }, "UniversalProtect-Import");
        // A daemon thread does not hold up JVM exit while an import is still running.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Shown for a missing mode, an unknown mode and too few mysql values.
     */
    public static final String USAGE =
        "Usage: /up import-coreprotect sqlite [file]  |  /up import-coreprotect mysql "
        + "<host[:port]> <database> <user> [password]  (options: --prefix=co_  --items  --force)";

    // ---- job ----

    private static final class Ctx {
        /**
         * Source connection, used by the lookup loaders, copyTable's paging query and importNames.
         */
        final Connection src;
        final String prefix;
        final Reporter rep;
        final boolean items;
        /**
         * Filled by loadMaps; if the user table cannot be read it stays empty and every row
         * resolves to "#unknown".
         */
        Map<Long, String[]> users = new HashMap<>();   // rowid -> {username, uuid-or-null}
        Map<Long, String> worlds = new HashMap<>();    // id -> name
        Map<Long, String> materials = new HashMap<>(); // id -> material name
        Map<Long, String> blockdata = new HashMap<>(); // id -> "facing=north"
        Map<Long, String> entities = new HashMap<>();  // id -> "sheep"
        /**
         * Totals over all tables, shown at the end: imported counts written rows, skipped counts
         * rows a mapper returned null for or threw a RuntimeException on.
         */
        long imported;
        long skipped;

        Ctx(Connection src, String prefix, Reporter rep, boolean items) {
            this.src = src;
            this.prefix = prefix;
            this.rep = rep;
            this.items = items;
        }

        /**
         * Falls back to "#unknown" when the id is absent or its stored name is null, so rows are
         * never dropped for a missing user.
         */
        String userName(long id) {
            String[] u = users.get(id);
            return u == null || u[0] == null ? "#unknown" : u[0];
        }

        /**
         * Null both for unknown ids and for users stored without a uuid.
         */
        String userUuid(long id) {
            String[] u = users.get(id);
            return u == null ? null : u[1];
        }
    }

    private void run(Reporter rep, String mode, String url, String user, String password,
                     String prefix, boolean force, boolean items) throws Exception {
        rep.info("Opening the CoreProtect " + mode + " database (read only)...");
        Connection src;
        if (mode.equals("mysql")) {
            // Drivers are loaded by class name, so a missing driver surfaces as
            // ClassNotFoundException, reported by the worker thread in start.
            Class.forName("com.mysql.cj.jdbc.Driver");
            src = DriverManager.getConnection(url, user, password);
        } else {
            Class.forName("org.sqlite.JDBC");
            src = DriverManager.getConnection(url);
        }
        // Closes the source connection however run ends, including the early return for an earlier
        // import.
        try (Connection c = src) {
            // The check looks at the target log, not the source, so once any import exists even a
            // different source database needs --force.
            if (!force && alreadyImported()) {
                rep.err("This database already contains imported CoreProtect data. "
                    + "Use --force to import again (this creates duplicates).");
                return;
            }
            Ctx ctx = new Ctx(c, prefix, rep, items);
            // Must come before any copyTable, since every mapper resolves user, world, material
            // and entity ids through these maps.
            loadMaps(ctx);
            rep.info("Loaded " + ctx.users.size() + " users, " + ctx.worlds.size() + " worlds, "
                + ctx.materials.size() + " materials.");

            // Tables are copied one after another in this order; each is paged on its own, and a
            // missing table is only reported, not fatal.
            copyTable(ctx, "block", "blocks", (r, k) -> mapBlock(r, k));
            copyTable(ctx, "container", "containers", (r, k) -> mapContainer(r, k));
            copyTable(ctx, "sign", "signs", (r, k) -> mapSign(r, k));
            // Chat and commands share mapText; the two strings passed become the row's type and
            // action.
            copyTable(ctx, "chat_log", "chat", (r, k) -> mapText(r, k, "chat", "chat"));
            copyTable(ctx, "command", "commands", (r, k) -> mapText(r, k, "command", "command"));
            copyTable(ctx, "session", "sessions", (r, k) -> mapSession(r, k));
            if (items) {
                copyTable(ctx, "item", "items", (r, k) -> mapItem(r, k));
            } else {
                rep.info("Item and inventory history skipped (add --items to include item rows).");
            }
            // Names go to a separate table and are not part of the imported or skipped counts.
            importNames(ctx);
            rep.ok("CoreProtect import finished: <white>" + ctx.imported + "</white> rows imported, "
                + ctx.skipped + " skipped. Restart the server so the name history is loaded. "
                + "Container and entity rows are searchable but cannot be rolled back.");
        }
    }

    /**
     * Runs through db.call on the target connection; any row tagged with TAG counts as an earlier
     * import.
     */
    private boolean alreadyImported() throws Exception {
        return db.call(() -> {
            try (Statement st = db.connection().createStatement();
                 ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM logs WHERE meta = '" + TAG + "'")) {
                return rs.next() && rs.getLong(1) > 0;
            }
        });
    }

    // ---- reading helpers ----

    /** Case-insensitive column access tolerant of missing columns. */
    private static final class Cols {
        /**
         * Lower-cased label to 1-based column index; putIfAbsent keeps the first of any duplicate
         * labels. Callers must pass lower-case names.
         */
        private final Map<String, Integer> idx = new HashMap<>();
        private final ResultSet rs;

        Cols(ResultSet rs) throws SQLException {
            this.rs = rs;
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                idx.putIfAbsent(md.getColumnLabel(i).toLowerCase(Locale.ROOT), i);
            }
        }

        /**
         * Returns def both for an absent column and for SQL NULL, which wasNull detects after
         * getLong, so a stored 0 stays 0.
         */
        long lng(String name, long def) throws SQLException {
            Integer i = idx.get(name);
            if (i == null) return def;
            long v = rs.getLong(i);
            return rs.wasNull() ? def : v;
        }

        /**
         * Null for an absent column and for a NULL value alike; callers treat both as empty.
         */
        String str(String name) throws SQLException {
            Integer i = idx.get(name);
            return i == null ? null : rs.getString(i);
        }

        /**
         * Used for the blockdata blob; an absent column gives null, which state treats as no
         * properties.
         */
        byte[] bytes(String name) throws SQLException {
            Integer i = idx.get(name);
            return i == null ? null : rs.getBytes(i);
        }
    }

    /**
     * A RuntimeException thrown by a mapper is counted as a skip in copyTable, but an SQLException
     * propagates and ends the import.
     */
    @FunctionalInterface
    private interface RowMapper {
        /** @return the mapped row, or null to skip it. */
        LogRow map(Cols r, Ctx ctx) throws SQLException;
    }

    /**
     * Returns 0 when the query yields no row; an SQLException, such as from a missing table, is
     * left to the caller.
     */
    private static long scalar(Connection c, String sql) throws SQLException {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    /**
     * Returns an empty or partial map instead of failing, so ids from a missing table stay
     * unresolved and the rows using them are later skipped or left without a world. A repeated id
     * keeps the last value read.
     */
    private static Map<Long, String> loadMap(Connection c, String table, String idCol, String valCol) {
        Map<Long, String> map = new HashMap<>();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT " + idCol + ", " + valCol + " FROM " + table)) {
            while (rs.next()) map.put(rs.getLong(1), rs.getString(2));
        } catch (SQLException ignored) {
            // unreadable table: keep whatever was read so far
        }
        return map;
    }

    /**
     * Each lookup table is read whole into memory before any rows are copied.
     */
    private void loadMaps(Ctx ctx) {
        ctx.worlds = loadMap(ctx.src, ctx.prefix + "world", "id", "world");
        ctx.materials = loadMap(ctx.src, ctx.prefix + "material_map", "id", "material");
        ctx.blockdata = loadMap(ctx.src, ctx.prefix + "blockdata_map", "id", "data");
        ctx.entities = loadMap(ctx.src, ctx.prefix + "entity_map", "id", "entity");
        // Keyed by rowid; mappers look their user column values up in this map. Only this table
        // reports a read failure, since without it every row falls back to "#unknown".
        try (Statement st = ctx.src.createStatement();
             ResultSet rs = st.executeQuery("SELECT rowid, user, uuid FROM " + ctx.prefix + "user")) {
            while (rs.next()) ctx.users.put(rs.getLong(1), new String[]{rs.getString(2), rs.getString(3)});
        } catch (SQLException e) {
            ctx.rep.err("Could not read the user table: " + e.getMessage());
        }
    }

    /** Keyset-paged copy: every row id in the source table is read exactly once. */
    private void copyTable(Ctx ctx, String table, String label, RowMapper mapper) throws Exception {
        String t = ctx.prefix + table;
        long total;
        try {
            // A failing COUNT is taken as a missing table; the total also drives the progress
            // percentages.
            total = scalar(ctx.src, "SELECT COUNT(*) FROM " + t);
        } catch (SQLException e) {
            ctx.rep.info("Table " + t + " not found, " + label + " skipped.");
            return;
        }
        // Empty tables are skipped silently, which also keeps the percentage division below off
        // zero.
        if (total == 0) return;
        ctx.rep.info("Importing " + label + ": " + total + " rows...");
        long last = 0;
        long done = 0;
        long kept = 0;
        // Progress is reported each time at least another 25 percent has been passed.
        int nextPct = 25;
        // Pages by rowid instead of an offset: each query fetches rows above the last rowid seen,
        // so no row is read twice or passed over between pages. up_rid is column 1 and is read
        // with getLong(1) below.
        try (PreparedStatement ps = ctx.src.prepareStatement(
            "SELECT rowid AS up_rid, * FROM " + t + " WHERE rowid > ? ORDER BY rowid LIMIT " + CHUNK)) {
            while (true) {
                ps.setLong(1, last);
                List<LogRow> batch = new ArrayList<>();
                int n = 0;
                // Starts at the previous bound so the cursor never moves back; after a page with
                // rows it holds that page's largest rowid.
                long maxRid = last;
                try (ResultSet rs = ps.executeQuery()) {
                    Cols cols = new Cols(rs);
                    while (rs.next()) {
                        n++;
                        maxRid = Math.max(maxRid, rs.getLong(1));
                        LogRow row;
                        try {
                            // RuntimeExceptions such as bad numbers or casts count as skips; an
                            // SQLException still ends the whole import.
                            row = mapper.map(cols, ctx);
                        } catch (RuntimeException e) {
                            row = null; // damaged row: skip, never abort the import
                        }
                        if (row == null) {
                            ctx.skipped++;
                        } else {
                            batch.add(row);
                        }
                    }
                }
                // Only an empty page ends the loop; a page whose rows were all skipped still
                // continues, since n counts rows read, not rows kept.
                if (n == 0) break;
                // Written before the cursor advances; if write throws, the import stops and this
                // page is not counted.
                write(batch);
                kept += batch.size();
                ctx.imported += batch.size();
                last = maxRid;
                done += n;
                // Example: total 12000. After 5000 rows pct is 41, at least 25, so "41%" is shown
                // and nextPct becomes 66; after 10000 pct is 83, shown, nextPct becomes 108; at
                // 12000 pct is 100, which is never shown, and the "done" line follows instead.
                int pct = (int) (done * 100 / total);
                if (pct >= nextPct && pct < 100) {
                    nextPct = pct + 25;
                    ctx.rep.info(label + ": " + pct + "%");
                }
            }
        }
        ctx.rep.info(label + " done: " + kept + " imported.");
    }

    private void write(List<LogRow> rows) throws Exception {
        // A page of only skipped rows reserves no ids and opens no transaction.
        if (rows.isEmpty()) return;
        db.call(() -> {
            // Reserves all ids for the chunk at once: with 3 rows and the counter at 100, the rows
            // get 100, 101 and 102 and the counter moves to 103.
            long base = db.nextId().getAndAdd(rows.size());
            List<LogRow> out = new ArrayList<>(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                LogRow r = rows.get(i);
                // Rebuilt because the mappers create rows with id 0; every other field is copied
                // unchanged.
                out.add(new LogRow(base + i, r.time(), r.type(), r.player(), r.uuid(), r.action(),
                    r.data(), r.world(), r.x(), r.y(), r.z(), r.oldData(), r.oldExtra(),
                    r.amount(), r.meta(), r.rolledBack()));
            }
            Connection con = db.connection();
            // The whole chunk is inserted in one transaction on the target connection.
            db.withTx(con, db.type(), () -> DatabaseManager.insertRows(con, out));
            return null;
        });
    }

    // ---- value mapping ----

    private String world(Ctx ctx, long wid) {
        // Unknown world ids, including -1 from a missing wid column, become an empty string and
        // skip worldMapper.
        String w = ctx.worlds.get(wid);
        return w == null ? "" : worldMapper.apply(w);
    }

    /**
     * Gives a lower-case namespaced id: "STONE" becomes "minecraft:stone", "mod:Ore" becomes
     * "mod:ore"; null or empty gives null, which the mappers treat as unresolved and skip.
     */
    private static String ns(String s) {
        if (s == null || s.isEmpty()) return null;
        String l = s.toLowerCase(Locale.ROOT);
        return l.indexOf(':') >= 0 ? l : "minecraft:" + l;
    }

    /**
     * Lower-cases and drops only the "minecraft:" prefix: "minecraft:stone" gives "stone",
     * "mod:ore" stays; null gives an empty string, which the kill branch of mapBlock uses as its
     * skip test.
     */
    private static String bare(String s) {
        if (s == null) return "";
        String l = s.toLowerCase(Locale.ROOT);
        return l.startsWith("minecraft:") ? l.substring(10) : l;
    }

    /**
     * Expects a namespaced id as produced by ns; all three air variants count as no block.
     */
    private static boolean isAir(String id) {
        return id.equals(AIR) || id.equals("minecraft:cave_air") || id.equals("minecraft:void_air");
    }

    /** material + blockdata blob -> "minecraft:chest[type=left]". */
    private static String state(Ctx ctx, String material, byte[] blob) {
        // No blob, or an empty one, means the bare material.
        if (blob == null || blob.length == 0) return material;
        try {
            // The blob is read as UTF-8 text of comma-separated blockdata ids: if ids 4 and 7 map
            // to "facing=north" and "half=top", material "minecraft:stairs" yields
            // "minecraft:stairs[facing=north,half=top]". Blank or unknown ids are dropped.
            String[] ids = new String(blob, StandardCharsets.UTF_8).split(",");
            StringBuilder sb = new StringBuilder();
            for (String id : ids) {
                if (id.isBlank()) continue;
                String prop = ctx.blockdata.get(Long.parseLong(id.trim()));
                if (prop == null || prop.isBlank()) continue;
                if (sb.length() > 0) sb.append(',');
                sb.append(prop);
            }
            return sb.length() == 0 ? material : material + "[" + sb + "]";
        } catch (RuntimeException e) {
            return material;
        }
    }

    // ---- row mappers ----

    private LogRow mapBlock(Cols r, Ctx ctx) throws SQLException {
        int action = (int) r.lng("action", -1);   // 0 broke, 1 placed, 2 right-clicked, 3 killed
        long uid = r.lng("user", -1);
        long type = r.lng("type", -1);
        // Source times are seconds; the log stores milliseconds, as in every mapper.
        long time = r.lng("time", 0) * 1000L;
        String world = world(ctx, r.lng("wid", -1));
        int x = (int) r.lng("x", 0), y = (int) r.lng("y", 0), z = (int) r.lng("z", 0);
        boolean rolled = r.lng("rolled_back", 0) != 0;
        String player = ctx.userName(uid);
        String uuid = ctx.userUuid(uid);
        // Only actions 0 to 3 map; anything else, including -1 from a missing column, is skipped.
        switch (action) {
            case 0, 1 -> {
                String mat = ns(ctx.materials.get(type));
                // Unresolved materials and changes to or from air are dropped.
                if (mat == null || isAir(mat)) return null;
                String state = state(ctx, mat, r.bytes("blockdata"));
                // A break stores the block state as both new and old data; a place stores air as
                // old data. Only these two carry the source rolled_back flag into the row.
                if (action == 0) {
                    return new LogRow(0, time, "block", player, uuid, "broke", state, world,
                        x, y, z, state, null, 1, TAG, rolled);
                }
                return new LogRow(0, time, "block", player, uuid, "placed", state, world,
                    x, y, z, AIR, null, 1, TAG, rolled);
            }
            // Interactions store the material without its namespace and are always written as not
            // rolled back.
            case 2 -> {
                String mat = ns(ctx.materials.get(type));
                if (mat == null) return null;
                return new LogRow(0, time, "interact", player, uuid, "use", bare(mat), world,
                    x, y, z, null, null, 1, TAG, false);
            }
            case 3 -> {
                // Here type is looked up in the entity map, not the material map.
                String ent = bare(ctx.entities.get(type));
                if (ent.isEmpty()) return null;
                String data = ent;
                // Player kills take the victim's user id from the data column; a missing id or one
                // absent from the user map gives "player:unknown".
                if (ent.equals("player")) {
                    long victim = r.lng("data", -1);
                    data = "player:" + (victim >= 0 && ctx.users.containsKey(victim)
                        ? ctx.userName(victim) : "unknown");
                }
                return new LogRow(0, time, "kill", player, uuid, "kill", data, world,
                    x, y, z, null, null, 1, TAG, false);
            }
            default -> {
                return null;
            }
        }
    }

    private LogRow mapContainer(Cols r, Ctx ctx) throws SQLException {
        int action = (int) r.lng("action", -1); // 0 taken, 1 put
        // Only 0 and 1 import; any other action, or a missing column, is skipped.
        if (action != 0 && action != 1) return null;
        String mat = ns(ctx.materials.get(r.lng("type", -1)));
        if (mat == null) return null;
        // Clamped to at least 1 before the int cast: a missing amount defaults to 1, and a stored
        // 0 or negative also becomes 1.
        int qty = (int) Math.max(1, r.lng("amount", 1));
        long uid = r.lng("user", -1);
        // Data reads like "stone x64" and the same quantity goes into the amount field; the source
        // rolled_back flag is kept.
        return new LogRow(0, r.lng("time", 0) * 1000L, "container", ctx.userName(uid), ctx.userUuid(uid),
            action == 1 ? "put" : "take", bare(mat) + " x" + qty, world(ctx, r.lng("wid", -1)),
            (int) r.lng("x", 0), (int) r.lng("y", 0), (int) r.lng("z", 0),
            null, null, qty, TAG, r.lng("rolled_back", 0) != 0);
    }

    private LogRow mapSign(Cols r, Ctx ctx) throws SQLException {
        StringBuilder sb = new StringBuilder();
        // Non-blank lines are trimmed and joined with " | ": lines "Shop", "", "Diamonds" give
        // "Shop | Diamonds". A sign whose lines are all blank is skipped.
        for (int i = 1; i <= 4; i++) {
            String line = r.str("line_" + i); // missing columns read as null
            if (line == null || line.isBlank()) continue;
            if (sb.length() > 0) sb.append(" | ");
            sb.append(line.trim());
        }
        if (sb.length() == 0) return null;
        long uid = r.lng("user", -1);
        return new LogRow(0, r.lng("time", 0) * 1000L, "sign", ctx.userName(uid), ctx.userUuid(uid),
            "sign", sb.toString(), world(ctx, r.lng("wid", -1)), (int) r.lng("x", 0),
            (int) r.lng("y", 0), (int) r.lng("z", 0), null, null, 1, TAG, false);
    }

    private LogRow mapText(Cols r, Ctx ctx, String type, String action) throws SQLException {
        String msg = r.str("message");
        // Null or empty messages are skipped; any other text is kept unchanged.
        if (msg == null || msg.isEmpty()) return null;
        long uid = r.lng("user", -1);
        // Missing wid or coordinate columns give an empty world and coordinate 0, as in every
        // mapper.
        return new LogRow(0, r.lng("time", 0) * 1000L, type, ctx.userName(uid), ctx.userUuid(uid),
            action, msg, world(ctx, r.lng("wid", -1)), (int) r.lng("x", 0), (int) r.lng("y", 0),
            (int) r.lng("z", 0), null, null, 1, TAG, false);
    }

    private LogRow mapSession(Cols r, Ctx ctx) throws SQLException {
        long action = r.lng("action", -1); // 0 logout, 1 login
        if (action != 0 && action != 1) return null;
        long uid = r.lng("user", -1);
        // Login becomes action "join" with data "Login", logout becomes "quit" with "Logout".
        return new LogRow(0, r.lng("time", 0) * 1000L, "session", ctx.userName(uid), ctx.userUuid(uid),
            action == 1 ? "join" : "quit", action == 1 ? "Login" : "Logout", world(ctx, r.lng("wid", -1)),
            (int) r.lng("x", 0), (int) r.lng("y", 0), (int) r.lng("z", 0), null, null, 1, TAG, false);
    }

    private LogRow mapItem(Cols r, Ctx ctx) throws SQLException {
        // Codes 2 to 10 become action names; 0, 1 and any other value are skipped.
        String action = switch ((int) r.lng("action", -1)) {
            case 2 -> "drop";
            case 3 -> "pickup";
            case 4 -> "throw";
            case 5 -> "shoot";
            case 6 -> "tool_break";
            case 7 -> "destroy";
            case 8 -> "create";
            case 9 -> "sell";
            case 10 -> "buy";
            default -> null;
        };
        if (action == null) return null;
        String mat = ns(ctx.materials.get(r.lng("type", -1)));
        if (mat == null) return null;
        // Same clamping as for containers: never below 1.
        int qty = (int) Math.max(1, r.lng("amount", 1));
        long uid = r.lng("user", -1);
        return new LogRow(0, r.lng("time", 0) * 1000L, "item", ctx.userName(uid), ctx.userUuid(uid),
            action, bare(mat) + " x" + qty, world(ctx, r.lng("wid", -1)),
            (int) r.lng("x", 0), (int) r.lng("y", 0), (int) r.lng("z", 0),
            null, null, qty, TAG, false);
    }

    /**
     * Collects uuid, name and first-seen time from the user table and the username log, then
     * inserts only pairs not already in up_names. A row needs a non-null name and a 36-character
     * uuid; other rows are ignored.
     */
    private void importNames(Ctx ctx) throws Exception {
        List<String[]> names = new ArrayList<>(); // uuid, name, first seen (ms)
        try (Statement st = ctx.src.createStatement();
             ResultSet rs = st.executeQuery("SELECT time, user, uuid FROM " + ctx.prefix + "user")) {
            while (rs.next()) {
                String uuid = rs.getString(3), name = rs.getString(2);
                if (uuid != null && uuid.length() == 36 && name != null) {
                    // Seconds become milliseconds, kept as a string in the triple and parsed back
                    // when inserting.
                    names.add(new String[]{uuid, name, String.valueOf(rs.getLong(1) * 1000)});
                }
            }
        } catch (SQLException ignored) {
            // unreadable table: continue with what was read
        }
        // This log may hold several names per uuid; each distinct pair becomes its own entry.
        try (Statement st = ctx.src.createStatement();
             ResultSet rs = st.executeQuery("SELECT time, user, uuid FROM " + ctx.prefix + "username_log")) {
            while (rs.next()) {
                String uuid = rs.getString(3), name = rs.getString(2);
                if (uuid != null && uuid.length() == 36 && name != null) {
                    names.add(new String[]{uuid, name, String.valueOf(rs.getLong(1) * 1000)});
                }
            }
        } catch (SQLException ignored) {
            // unreadable table: continue with what was read
        }
        // Without names the target database is not touched.
        if (names.isEmpty()) return;
        db.call(() -> {
            Connection con = db.connection();
            // Pairs are keyed as "uuid|name"; have.add also removes repeats within this import, so
            // a pair found in both source tables is inserted once, with the user table's time,
            // since that table was read first.
            Set<String> have = new HashSet<>();
            try (Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery("SELECT uuid, name FROM up_names")) {
                while (rs.next()) have.add(rs.getString(1) + "|" + rs.getString(2));
            }
            List<String[]> add = new ArrayList<>();
            for (String[] n : names) {
                if (have.add(n[0] + "|" + n[1])) add.add(n);
            }
            if (add.isEmpty()) return null;
            // All new pairs go in one batched insert inside a single transaction.
            db.withTx(con, db.type(), () -> {
                try (PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO up_names (uuid, name, first_seen) VALUES (?,?,?)")) {
                    for (String[] n : add) {
                        ps.setString(1, n[0]);
                        ps.setString(2, n[1]);
                        ps.setLong(3, Long.parseLong(n[2]));
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            });
            return null;
        });
    }
}
