/*
 * Live switch of the database engine, started by the console's /up migrate-db. start turns away a
 * target equal to the engine in use and a second run, then works on a daemon thread. run opens the
 * target, refuses it when it cannot be opened or its logs table already holds rows, sets the
 * migrating flag and copies the logs in id order page by page: each page is read from the source in
 * a short task on the database thread and written to the target on the worker. finish then runs as
 * one task on the database thread, so no row or flag change slips in between: it copies what came
 * meanwhile, the name history and the recorded flag changes, validates, and only then switches.
 */
package de.alrefen.universalprotect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/** Moves the whole log and name history to another engine while the server keeps logging. */
public final class Migrator {

    /** Rows per page; each page is read in one database-thread task and written in one transaction. */
    private static final int PAGE = 5000;
    private static final String SELECT_PAGE = "SELECT " + DbType.COLS + " FROM logs WHERE id > ? ORDER BY id LIMIT ?";

    private final UniversalProtect plugin;
    private final DatabaseManager db;
    /** Claimed in start and released in the worker's finally, so at most one migration runs. */
    private final AtomicBoolean running = new AtomicBoolean();

    public Migrator(UniversalProtect plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    public void start(CommandSender sender, DbType target, boolean fullValidation) {
        if (target == db.type()) {
            Msg.err(sender, "The database already runs on " + target.id() + ".");
            return;
        }
        if (!running.compareAndSet(false, true)) {
            Msg.err(sender, "A database migration is already running.");
            return;
        }
        Thread t = new Thread(() -> {
            try {
                run(sender, target, fullValidation);
            } catch (Throwable e) {
                // A failure inside a database-thread task arrives wrapped by its Future.
                Throwable c = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
                plugin.getLogger().warning("Database migration failed: " + c);
                c.printStackTrace();
                Msg.err(sender, "Migration failed: " + Msg.esc(String.valueOf(c.getMessage()))
                        + ". Still using " + db.type().id() + " (see console).");
            } finally {
                db.setMigrating(false);
                running.set(false);
            }
        }, "UniversalProtect-Migration");
        t.setDaemon(true);
        t.start();
    }

    private void run(CommandSender sender, DbType target, boolean full) throws Exception {
        final DbType source = db.type();
        final Connection con;
        try {
            con = target.connect(plugin);
        } catch (Throwable e) {
            // Throwable also covers a driver that fails to load, as in onEnable.
            Msg.err(sender, "Could not open the " + target.id() + " database: " + Msg.esc(String.valueOf(e)));
            return;
        }
        boolean switched = false;
        try {
            long present = count(con, "logs");
            if (present > 0) {
                Msg.err(sender, "The " + target.id() + " database already holds " + present
                        + " log rows. Migrate only into an empty database.");
                return;
            }
            // From here on purges are refused and rollback-flag changes are kept for the replay.
            db.setMigrating(true);
            long total = db.call(() -> count(db.connection(), "logs"));
            Msg.info(sender, "Migrating " + total + " rows from " + source.id() + " to " + target.id() + " ...");
            long last = 0, copied = 0;
            int pages = 0;
            while (true) {
                final long from = last;
                List<LogRow> rows = db.call(() -> page(db.connection(), from));
                if (rows.isEmpty()) break;
                db.withTx(con, target, () -> DatabaseManager.insertRows(con, rows));
                last = rows.get(rows.size() - 1).id();
                copied += rows.size();
                if (++pages % 10 == 0) Msg.info(sender, "Copied " + copied + " of about " + total + " rows ...");
                if (rows.size() < PAGE) break;
            }
            Msg.info(sender, "Copied " + copied + " rows; catching up and validating ...");
            final long from = last;
            // Not call(): with --full-validation the task may well run longer than call's 60 seconds.
            long rows = db.executor().submit(() -> finish(con, target, from, full)).get();
            switched = true;
            Bukkit.getScheduler().runTask(plugin, () -> {
                plugin.getConfig().set("database.type", target.id());
                plugin.saveConfig();
                Msg.ok(sender, "Migration complete: now using <white>" + target.id() + "</white> with <white>"
                        + rows + "</white> rows" + (full ? ", every row validated." : "."));
            });
        } finally {
            if (!switched) {
                try {
                    con.close();
                } catch (SQLException ignored) {
                    // the target is dropped either way
                }
            }
        }
    }

    /** The closing task on the database thread; returns the number of rows moved. */
    private long finish(Connection con, DbType target, long from, boolean full) throws SQLException {
        db.flush();
        Connection src = db.connection();
        for (long last = from; ; ) {
            List<LogRow> rows = page(src, last);
            if (rows.isEmpty()) break;
            db.withTx(con, target, () -> DatabaseManager.insertRows(con, rows));
            last = rows.get(rows.size() - 1).id();
        }
        List<Object[]> names = names(src);
        db.withTx(con, target, () -> {
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO up_names (uuid, name, first_seen) VALUES (?,?,?)")) {
                for (Object[] n : names) {
                    ps.setString(1, (String) n[0]);
                    ps.setString(2, (String) n[1]);
                    ps.setLong(3, (Long) n[2]);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        });
        // Changes already in the copied rows are applied again; that is harmless, and the order
        // is kept, so the last change to a row wins as it did on the source.
        for (Object[] f : new ArrayList<>(db.flagReplay())) {
            @SuppressWarnings("unchecked")
            List<Long> ids = (List<Long>) f[0];
            DatabaseManager.applyFlags(con, target, ids, (Boolean) f[1]);
        }
        long rows = count(src, "logs");
        long got = count(con, "logs");
        if (got != rows) throw new IllegalStateException("validation failed: " + rows + " log rows, " + got + " copied");
        long n = count(con, "up_names");
        if (n != names.size()) throw new IllegalStateException("validation failed: " + names.size() + " name rows, " + n + " copied");
        if (full) {
            for (long last = 0; ; ) {
                List<LogRow> a = page(src, last);
                List<LogRow> b = page(con, last);
                if (!a.equals(b)) throw new IllegalStateException("validation failed: rows after id " + last + " differ");
                if (a.isEmpty()) break;
                last = a.get(a.size() - 1).id();
            }
            if (!key(names).equals(key(names(con)))) throw new IllegalStateException("validation failed: name history differs");
        }
        long maxId;
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT MAX(id) FROM logs")) {
            maxId = rs.next() ? rs.getLong(1) : 0L;
        }
        db.switchTo(target, con, Math.max(maxId, db.nextId().get() - 1));
        return rows;
    }

    private static List<LogRow> page(Connection c, long from) throws SQLException {
        List<LogRow> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(SELECT_PAGE)) {
            ps.setLong(1, from);
            ps.setInt(2, PAGE);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(DatabaseManager.map(rs));
            }
        }
        return out;
    }

    private static List<Object[]> names(Connection c) throws SQLException {
        List<Object[]> out = new ArrayList<>();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT uuid, name, first_seen FROM up_names")) {
            while (rs.next()) out.add(new Object[]{rs.getString(1), rs.getString(2), rs.getLong(3)});
        }
        return out;
    }

    /** Name rows as sorted text, so the engines' own row order does not matter. */
    private static List<String> key(List<Object[]> names) {
        List<String> out = new ArrayList<>();
        for (Object[] n : names) out.add(n[0] + "\n" + n[1] + "\n" + n[2]);
        Collections.sort(out);
        return out;
    }

    private static long count(Connection c, String table) throws SQLException {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }
}
