/*
 * Opens a JDBC connection to one of four database engines and hides the SQL that differs between
 * them. connect loads the driver and builds a URL or properties from the "database.<id>" config
 * section, using defaults when a key or the whole section is missing. It then runs initSchema on
 * the new connection and closes it again if that fails. The other methods only build strings that
 * callers put into their own statements, and optimize and fileSize work on the configured store.
 * containsSql and startsSql each pair with containsArg and startsArg to fill their single
 * placeholder, while COLS fixes the column order that INSERT_SQL and the schema follow.
 */
package de.alrefen.universalprotect;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Abstraction over the supported database engines, so the whole plugin can be
 * used with SQLite, MySQL/MariaDB, DuckDB or ClickHouse – including the small
 * amount of SQL that differs between them (case-insensitive matching,
 * destructive statements).
 */
public enum DbType {
    SQLITE("sqlite"),
    MYSQL("mysql"),
    DUCKDB("duckdb"),
    CLICKHOUSE("clickhouse");

    /**
     * Lists the same four ids as the constants but is written out separately, so a new constant
     * needs its id added here too; parse does not read this list.
     */
    public static final List<String> NAMES = List.of("sqlite", "mysql", "duckdb", "clickhouse");
    private final String id;

    DbType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Trims and lowercases with Locale.ROOT before comparing, so " MySQL " gives MYSQL. Null,
     * blank or unknown text returns null instead of throwing, so callers must check the result.
     */
    public static DbType parse(String s) {
        if (s == null) return null;
        String l = s.trim().toLowerCase(Locale.ROOT);
        for (DbType t : values())
            if (t.id.equals(l)) return t;
        return null;
    }

    /**
     * Opens a connection based on the "database.&lt;type&gt;" section of the
     * config, creating the schema if it does not exist yet.
     */
    public Connection connect(UniversalProtect plugin) throws Exception {
        // The file-based engines resolve their file inside the data folder, so the folder is
        // created first; the result of mkdirs is not checked, and a missing folder shows up later
        // as a connection error.
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
        // The section is null when the config has no block for this type; each read below then
        // falls back to the same default it would use for a missing key.
        ConfigurationSection c = plugin.getConfig().getConfigurationSection("database." + id);
        Connection con;
        switch (this) {
            case SQLITE -> {
                // The driver class is loaded by name; if its jar is absent, the
                // ClassNotFoundException leaves this method through the throws clause.
                Class.forName("org.sqlite.JDBC");
                // The name is relative to the data folder, so the default gives
                // <dataFolder>/database.db as an absolute path.
                String file = c == null ? "database.db" : c.getString("file", "database.db");
                con = DriverManager.getConnection("jdbc:sqlite:" +
                        new File(plugin.getDataFolder(), file).getAbsolutePath());
                // WAL journal with relaxed synchronous mode
                try (Statement st = con.createStatement()) {
                    // The WAL journal lets reads run while writes append to a separate log, and
                    // NORMAL syncs to disk less often than FULL.
                    st.execute("PRAGMA journal_mode=WAL");
                    st.execute("PRAGMA synchronous=NORMAL");
                } catch (SQLException e) {
                    con.close();
                    throw e;
                }
            }
            case MYSQL -> {
                Class.forName("com.mysql.cj.jdbc.Driver");
                String host = c == null ? "localhost" : c.getString("host", "localhost");
                int port = c == null ? 3306 : c.getInt("port", 3306);
                String db = c == null ? "universalprotect" : c.getString("database", "universalprotect");
                String params = c == null ? "" : c.getString("parameters", "");
                String url = "jdbc:mysql://" + host + ":" + port + "/" + db
                        + "?createDatabaseIfNotExist=true&characterEncoding=utf8&rewriteBatchedStatements=true"
                        + (params == null || params.isBlank() ? "" : "&" + params);
                con = DriverManager.getConnection(url,
                        c == null ? "root" : c.getString("username", "root"),
                        c == null ? "" : c.getString("password", ""));
            }
            case DUCKDB -> {
                Class.forName("org.duckdb.DuckDBDriver");
                String file = c == null ? "database.duckdb" : c.getString("file", "database.duckdb");
                con = DriverManager.getConnection("jdbc:duckdb:" +
                        new File(plugin.getDataFolder(), file).getAbsolutePath());
            }
            case CLICKHOUSE -> {
                Class.forName("com.clickhouse.jdbc.ClickHouseDriver");
                String host = c == null ? "localhost" : c.getString("host", "localhost");
                int port = c == null ? 8123 : c.getInt("port", 8123);
                String db = c == null ? "universalprotect" : c.getString("database", "universalprotect");
                // SSL stays off when the section is missing or has no "ssl" key.
                boolean ssl = c != null && c.getBoolean("ssl", false);
                Properties p = new Properties();
                p.setProperty("user", c == null ? "default" : c.getString("username", "default"));
                p.setProperty("password", c == null ? "" : c.getString("password", ""));
                p.setProperty("compress", "0");
                p.setProperty("decompress", "0");
                if (ssl) p.setProperty("ssl", "true");
                String base = "jdbc:clickhouse://" + host + ":" + port + "/";
                // create the target database through the default one first
                try (Connection boot = DriverManager.getConnection(base + "default", p);
                     Statement st = boot.createStatement()) {
                    // The bootstrap connection and statement are closed by try-with-resources
                    // before the real connection to the target database is opened.
                    st.execute("CREATE DATABASE IF NOT EXISTS `" + db.replace("`", "") + "`");
                }
                con = DriverManager.getConnection(base + db, p);
            }
            // The four cases above cover every constant, but con must be definitely assigned after
            // the switch, so this branch has to throw.
            default -> throw new IllegalStateException("Unknown database type");
        }
        // Schema creation runs on every connect, and all of its DDL uses IF NOT EXISTS, so it
        // makes no changes to a database that already has its tables.
        try {
            initSchema(con);
        } catch (SQLException e) {
            con.close();
            throw e;
        }
        return con;
    }

    /**
     * Each engine gets its own DDL, but the logs columns always appear in the order of COLS, so
     * INSERT_SQL and shared SELECTs bind the same positions everywhere.
     */
    private void initSchema(Connection con) throws SQLException {
        try (Statement st = con.createStatement()) {
            switch (this) {
                case SQLITE -> {
                    // player_name uses COLLATE NOCASE so that comparisons on it ignore ASCII case,
                    // and the player index on it uses the same collation.
                    st.execute("CREATE TABLE IF NOT EXISTS logs (" +
                            "id INTEGER PRIMARY KEY, " +
                            "time_millis INTEGER, " +
                            "type VARCHAR(16), " +
                            "player_name VARCHAR(64) COLLATE NOCASE, " +
                            "uuid VARCHAR(36), " +
                            "action VARCHAR(16), " +
                            "data TEXT, " +
                            "world VARCHAR(64), " +
                            "x INTEGER, y INTEGER, z INTEGER, " +
                            "old_data TEXT, " +
                            "old_extra TEXT, " +
                            "amount INTEGER DEFAULT 1, " +
                            "meta VARCHAR(64), " +
                            "rolled_back INTEGER DEFAULT 0)");
                    // Only the SQLite branch adds columns that an existing logs table lacks; on
                    // the other engines an existing table is left unchanged.
                    addMissingColumns(con, st, new String[][]{
                            {"uuid", "VARCHAR(36)"}, {"amount", "INTEGER DEFAULT 1"},
                            {"meta", "VARCHAR(64)"}, {"rolled_back", "INTEGER DEFAULT 0"}});
                    st.execute("CREATE INDEX IF NOT EXISTS idx_logs_pos ON logs (world, x, z, y)");
                    st.execute("CREATE INDEX IF NOT EXISTS idx_logs_time ON logs (time_millis)");
                    st.execute("CREATE INDEX IF NOT EXISTS idx_logs_player ON logs (player_name COLLATE NOCASE)");
                    st.execute("CREATE INDEX IF NOT EXISTS idx_logs_uuid ON logs (uuid)");
                    st.execute("CREATE TABLE IF NOT EXISTS up_names (uuid VARCHAR(36), name VARCHAR(64), first_seen INTEGER)");
                }
                case MYSQL -> {
                    // id has no auto-increment and is listed in INSERT_SQL, so each row's id must
                    // come from the caller. The indexes are declared inline instead of through
                    // separate CREATE INDEX statements.
                    st.execute("CREATE TABLE IF NOT EXISTS logs (" +
                            "id BIGINT NOT NULL PRIMARY KEY, " +
                            "time_millis BIGINT NOT NULL, " +
                            "type VARCHAR(16), " +
                            "player_name VARCHAR(64), " +
                            "uuid VARCHAR(36), " +
                            "action VARCHAR(16), " +
                            "data TEXT, " +
                            "world VARCHAR(64), " +
                            "x INT, y INT, z INT, " +
                            "old_data TEXT, " +
                            "old_extra MEDIUMTEXT, " +
                            "amount INT DEFAULT 1, " +
                            "meta VARCHAR(64), " +
                            "rolled_back TINYINT DEFAULT 0, " +
                            "INDEX idx_logs_pos (world, x, z, y), " +
                            "INDEX idx_logs_time (time_millis), " +
                            "INDEX idx_logs_player (player_name), " +
                            "INDEX idx_logs_uuid (uuid)" +
                            ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
                    st.execute("CREATE TABLE IF NOT EXISTS up_names (uuid VARCHAR(36), name VARCHAR(64), first_seen BIGINT, INDEX idx_names_uuid (uuid)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
                }
                case DUCKDB -> {
                    // This table has no primary key, and only the position index is created.
                    st.execute("CREATE TABLE IF NOT EXISTS logs (" +
                            "id BIGINT, " +
                            "time_millis BIGINT, " +
                            "type VARCHAR, " +
                            "player_name VARCHAR, " +
                            "uuid VARCHAR, " +
                            "action VARCHAR, " +
                            "data VARCHAR, " +
                            "world VARCHAR, " +
                            "x INTEGER, y INTEGER, z INTEGER, " +
                            "old_data VARCHAR, " +
                            "old_extra VARCHAR, " +
                            "amount INTEGER DEFAULT 1, " +
                            "meta VARCHAR, " +
                            "rolled_back TINYINT DEFAULT 0)");
                    st.execute("CREATE INDEX IF NOT EXISTS idx_logs_pos ON logs (world, x, z, y)");
                    st.execute("CREATE TABLE IF NOT EXISTS up_names (uuid VARCHAR, name VARCHAR, first_seen BIGINT)");
                }
                case CLICKHOUSE -> {
                    // The MergeTree ORDER BY key takes the place of separate indexes. Its columns
                    // are non-Nullable because ClickHouse rejects Nullable sorting-key columns by
                    // default.
                    st.execute("CREATE TABLE IF NOT EXISTS logs (" +
                            "id UInt64, " +
                            "time_millis Int64, " +
                            "type LowCardinality(String), " +
                            "player_name Nullable(String), " +
                            "uuid Nullable(String), " +
                            "action LowCardinality(String), " +
                            "data Nullable(String), " +
                            "world String, " +
                            "x Int32, y Int32, z Int32, " +
                            "old_data Nullable(String), " +
                            "old_extra Nullable(String), " +
                            "amount Int32 DEFAULT 1, " +
                            "meta Nullable(String), " +
                            "rolled_back UInt8 DEFAULT 0" +
                            ") ENGINE = MergeTree ORDER BY (world, x, z, y, time_millis, id)");
                    st.execute("CREATE TABLE IF NOT EXISTS up_names (uuid String, name String, first_seen Int64) ENGINE = MergeTree ORDER BY (uuid, name)");
                }
            }
        }
    }

    /** Adds columns introduced after a database was first created. */
    private static void addMissingColumns(Connection con, Statement st, String[][] cols) throws SQLException {
        // A column counts as present if the metadata query for table "logs" with that column name
        // returns at least one row.
        DatabaseMetaData md = con.getMetaData();
        for (String[] col : cols) {
            boolean exists;
            try (ResultSet rs = md.getColumns(null, null, "logs", col[0])) {
                exists = rs.next();
            }
            // For example {"amount", "INTEGER DEFAULT 1"} runs ALTER TABLE logs ADD COLUMN amount
            // INTEGER DEFAULT 1, and existing rows read the default.
            if (!exists) st.execute("ALTER TABLE logs ADD COLUMN " + col[0] + " " + col[1]);
        }
    }

    // --- dialect-specific SQL fragments -------------------------------------

    /** Case-insensitive "contains" condition on {@code col} with one ? argument. */
    public String containsSql(String col) {
        // positionCaseInsensitiveUTF8 returns a 1-based match position or 0, and coalesce makes a
        // NULL column behave like an empty string. The LIKE form expects its argument already
        // lowercased and escaped by containsArg.
        return this == CLICKHOUSE
                ? "positionCaseInsensitiveUTF8(coalesce(" + col + ", ''), ?) > 0"
                : "LOWER(" + col + ") LIKE ? ESCAPE '!'";
    }

    /** Pre-processes a search string for {@link #containsSql}. */
    public String containsArg(String text) {
        // For example "50%_X" becomes "%50!%!_x%" on the LIKE engines. ClickHouse gets the raw
        // text because its function already ignores case.
        return this == CLICKHOUSE ? text : "%" + escapeLike(text.toLowerCase(Locale.ROOT)) + "%";
    }

    /** Case-insensitive "starts with" condition on {@code col} with one ? argument. */
    public String startsSql(String col) {
        // The column is lowercased here, so the ClickHouse argument must be lowercased too, which
        // startsArg does.
        return this == CLICKHOUSE
                ? "startsWith(lowerUTF8(coalesce(" + col + ", '')), ?)"
                : "LOWER(" + col + ") LIKE ? ESCAPE '!'";
    }

    /** Pre-processes a search string for {@link #startsSql}. */
    public String startsArg(String text) {
        // For example "Ab_" becomes "ab!_%" for LIKE and "ab_" for ClickHouse, where startsWith
        // treats the underscore literally.
        return this == CLICKHOUSE ? text.toLowerCase(Locale.ROOT)
                : escapeLike(text.toLowerCase(Locale.ROOT)) + "%";
    }

    private static String escapeLike(String s) {
        // "!" is doubled first; done later, it would also double the escapes just added before %
        // and _. For example "a!%" becomes "a!!!%".
        return s.replace("!", "!!").replace("%", "!%").replace("_", "!_");
    }

    /** Wraps a WHERE fragment in this engine's DELETE statement. */
    public String deleteSql(String where) {
        // On ClickHouse a delete is an asynchronous mutation; mutations_sync = 1 makes the
        // statement wait until it has finished, so later reads see the rows gone.
        return this == CLICKHOUSE
                ? "ALTER TABLE logs DELETE WHERE " + where + " SETTINGS mutations_sync = 1"
                : "DELETE FROM logs WHERE " + where;
    }

    /** Builds the statement that flags the given row ids as rolled back/reverted. */
    public String flagSql(boolean rolled, String idList) {
        // idList is inserted as given, so it must be a comma-separated list of ids. For example
        // true with "3,7" gives UPDATE logs SET rolled_back = 1 WHERE id IN (3,7).
        int v = rolled ? 1 : 0;
        return this == CLICKHOUSE
                ? "ALTER TABLE logs UPDATE rolled_back = " + v + " WHERE id IN (" + idList + ") SETTINGS mutations_sync = 1"
                : "UPDATE logs SET rolled_back = " + v + " WHERE id IN (" + idList + ")";
    }

    /** Compacts the database's storage. */
    public void optimize(Connection con) throws SQLException {
        try (Statement st = con.createStatement()) {
            switch (this) {
                case SQLITE -> {
                    try {
                        // TRUNCATE copies the WAL into the main file and empties it; if it fails
                        // the error is dropped, so VACUUM still runs.
                        st.execute("PRAGMA wal_checkpoint(TRUNCATE)");
                    } catch (SQLException ignored) {
                    }
                    st.execute("VACUUM");
                }
                // OPTIMIZE TABLE rebuilds the table to reclaim unused space.
                case MYSQL -> st.execute("OPTIMIZE TABLE logs");
                case DUCKDB -> {
                    st.execute("CHECKPOINT");
                    try {
                        st.execute("VACUUM");
                    } catch (SQLException ignored) {
                        // a failed VACUUM is ignored, the checkpoint already ran
                    }
                }
                // FINAL forces all data parts of the table to be merged, even when they are
                // already few.
                case CLICKHOUSE -> st.execute("OPTIMIZE TABLE logs FINAL");
            }
        }
    }

    /** Replaces ? placeholders with literal values. */
    public static String inline(String sql, List<Object> args) {
        // Placeholders are replaced in order from left to right. Numbers and booleans are written
        // bare, and everything else goes through String.valueOf into single quotes with \ and '
        // backslash-escaped. For example "a = ? AND n = ?" with ["it's", 5] gives a = 'it\'s' AND
        // n = 5. A ? beyond the last argument stays as it is.
        StringBuilder sb = new StringBuilder();
        int ai = 0;
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (ch == '?' && ai < args.size()) {
                Object o = args.get(ai++);
                if (o instanceof Number || o instanceof Boolean) {
                    sb.append(o);
                } else {
                    sb.append('\'').append(String.valueOf(o).replace("\\", "\\\\").replace("'", "\\'")).append('\'');
                }
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Size of the database file in bytes including the WAL, or -1 for server
     * databases (no local file).
     */
    public long fileSize(UniversalProtect plugin) {
        // Uses the same config keys and defaults as connect, so it measures the file that connect
        // opened.
        ConfigurationSection c = plugin.getConfig().getConfigurationSection("database." + id);
        String name = switch (this) {
            case SQLITE -> c == null ? "database.db" : c.getString("file", "database.db");
            case DUCKDB -> c == null ? "database.duckdb" : c.getString("file", "database.duckdb");
            default -> null;
        };
        if (name == null) return -1;
        File f = new File(plugin.getDataFolder(), name);
        // File.length returns 0 for a file that does not exist, so a store that was never created
        // reports 0, not -1.
        long size = f.length();
        File wal = new File(f.getPath() + "-wal");
        // The size of a "-wal" file next to the database is added. For example 4096 bytes plus a
        // 1024-byte WAL gives 5120.
        if (wal.exists()) size += wal.length();
        return size;
    }

    /** Shared column list for SELECTs. */
    public static final String COLS = "id, time_millis, type, player_name, uuid, action, data, world, x, y, z, old_data, old_extra, amount, meta, rolled_back";

    /** Standard INSERT statement for the logs table. */
    public static final String INSERT_SQL =
            "INSERT INTO logs (" + COLS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
}
