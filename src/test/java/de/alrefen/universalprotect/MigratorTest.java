/*
 * Drives /up migrate-db on a TestServer and checks three things: rows, rolled-back flags and names
 * survive a change of engine; a failed or refused run leaves the engine and config as they were;
 * and the chosen engine outlives a restart. hold parks the database thread on a latch, and
 * workerWaits polls until the thread named UniversalProtect-Migration is in a timed wait. Together
 * they let a test freeze the migration at a known step, change data, then release it. counts,
 * which other test classes use too, flushes first and returns rows, rolled-back rows and name
 * rows.
 */
package de.alrefen.universalprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import de.alrefen.universalprotect.api.UniversalProtectAPI;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /up migrate-db: live switches between the engines, validation, refusals and the engine kept over a restart. */
class MigratorTest {
    @TempDir
    Path dir;

    /**
     * %d takes the MySQL port, so config("duckdb", 1) points the mysql section at port 1, which
     * the refusal test expects to fail to open.
     */
    static final String MYSQL = "  mysql:\n    host: 127.0.0.1\n    port: %d\n    database: uptest_migrate\n"
            + "    username: uptest\n    password: uptest\n    parameters: useSSL=false&allowPublicKeyRetrieval=true\n";

    static String config(String type, int mysqlPort) {
        return "database:\n  type: " + type + "\n" + MYSQL.formatted(mysqlPort);
    }

    static void until(BooleanSupplier ok, String what) throws InterruptedException {
        // Checks every 20 ms for up to 20,000 ms. The sleep sits in the loop update, so a
        // condition that already holds returns at once.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20))
            if (ok.getAsBoolean()) return;
        fail("Timed out waiting for " + what);
    }

    static void printed(TestServer s, String text) throws InterruptedException {
        until(() -> s.out.stream().anyMatch(l -> l.contains(text)), "'" + text + "' in " + s.out);
    }

    /** Holds the database thread until the latch is counted down. */
    static CountDownLatch hold(DatabaseManager db) {
        CountDownLatch l = new CountDownLatch(1);
        // Tasks submitted after this one queue behind it, so whatever the migration worker hands
        // to the database thread waits until countDown; an interrupt also ends the wait.
        db.submit(() -> {
            try {
                l.await();
            } catch (InterruptedException ignored) {
            }
        });
        return l;
    }

    /** The migration worker sits in DatabaseManager.call, waiting for its task on the database thread. */
    static void workerWaits() throws InterruptedException {
        // A timed wait is how the worker shows it is blocked in call, but any other timed wait of
        // that thread would pass this check too.
        until(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("UniversalProtect-Migration")
                && t.getState() == Thread.State.TIMED_WAITING), "the migration worker to wait");
    }

    static long count(TestServer s, String sql) throws Exception {
        DatabaseManager db = s.plugin().db();
        return db.call(() -> {
            try (Statement st = db.connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
                // Returns the first column of the first row, or -1 when the query returns no row.
                return rs.next() ? rs.getLong(1) : -1;
            }
        });
    }

    /** Rows, rolled-back rows and name rows of the engine in use. */
    static List<Long> counts(TestServer s) throws Exception {
        // Flushes first so queued log writes are counted. The list order is [rows, rolled-back
        // rows, name rows], which the tests index into.
        s.flush();
        return List.of(count(s, "SELECT COUNT(*) FROM logs"), count(s, "SELECT COUNT(*) FROM logs WHERE rolled_back = 1"),
                count(s, "SELECT COUNT(*) FROM up_names"));
    }

    static UniversalProtectAPI api(TestServer s) {
        return s.host.server.getServicesManager().load(UniversalProtectAPI.class);
    }

    @Test
    void liveMigrationKeepsRowsLoggedAndRolledBackMeanwhileAndTheEngineOutlivesARestart() throws Exception {
        List<Long> after;
        try (TestServer s = new TestServer(dir)) {
            s.run("join Steve", "join Alex");
            Player steve = s.console.player("Steve");
            for (int i = 0; i < 10; i++) api(s).logChat(steve, "line " + i);
            List<Long> before = counts(s);
            DatabaseManager db = s.plugin().db();
            // The worker's first task waits behind the first hold, its first page behind the second,
            // so the flag change and the new rows come after that page was read and before the end.
            CountDownLatch first = hold(db);
            // The command returns while the worker runs, and the worker's first task is stuck
            // behind the first hold.
            s.run("up migrate-db sqlite");
            workerWaits();
            assertTrue(db.isMigrating());
            // Queued before the first hold is released, so the worker's read of the first page
            // waits behind this second hold.
            CountDownLatch second = hold(db);
            first.countDown();
            printed(s, "Migrating " + before.get(0) + " rows from duckdb to sqlite");
            workerWaits();
            // Rows 1 to 3 are flagged and row 3 is unflagged again, leaving two rolled-back rows
            // that the copy must carry over.
            db.markRolledBack(List.of(1L, 2L, 3L), true);
            db.markRolledBack(List.of(3L), false);
            api(s).logChat(steve, "during");
            api(s).logChat(steve, "during 2");
            second.countDown();
            printed(s, "Migration complete: now using sqlite");
            until(() -> !db.isMigrating(), "the migrating flag to clear");
            assertEquals(DbType.SQLITE, db.type());
            after = counts(s);
            // The two chats logged during the copy add 2 rows, and the name rows stay as before.
            assertEquals(List.of(before.get(0) + 2, 2L, before.get(2)), after);
            api(s).logChat(steve, "after");
            s.flush();
            // IDs continue on the new engine: with 12 rows before, the copy holds 14 and the next
            // row gets id 15, which is before + 3.
            assertEquals(before.get(0) + 3, count(s, "SELECT MAX(id) FROM logs"));
        }
        try (TestServer s = new TestServer(dir)) {
            // The restarted server reads sqlite back from config and finds the migrated rows plus
            // the one logged after.
            assertEquals(DbType.SQLITE, s.plugin().db().type());
            assertEquals(after.get(0) + 1, counts(s).get(0));
        }
    }

    @Test
    void chainThroughMariaDbWithFullValidationKeepsEverything() throws Exception {
        // Dropping the schema gives every run an empty target; any failure to connect skips the
        // test instead of failing it.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false&allowPublicKeyRetrieval=true", "uptest", "uptest");
             Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS uptest_migrate");
        } catch (Exception e) {
            assumeTrue(false, "MariaDB is not reachable on 127.0.0.1:3306: " + e);
        }
        try (TestServer s = new TestServer(dir, config("sqlite", 3306))) {
            s.run("join Steve");
            Player steve = s.console.player("Steve");
            // Quotes, a backslash, non-ASCII letters, an emoji, markup and an empty string are
            // text that SQL quoting or encoding could mangle during the copy.
            for (String m : List.of("plain", "it's \"quoted\" \\ back", "ünï 😀 <b>", "")) api(s).logChat(steve, m);
            s.flush();
            // Rows 2 and 4 are flagged, so before holds 2 at index 1.
            s.plugin().db().markRolledBack(List.of(2L, 4L), true);
            List<Long> before = counts(s);
            assertEquals(2L, before.get(1));
            s.await("up migrate-db mysql --full-validation", "Migration complete");
            printed(s, "now using mysql with " + before.get(0) + " rows, every row validated.");
            assertEquals(before, counts(s));
            assertTrue(CoreCommandsTest.has(s.run("up status"), "Database: mysql"));
            api(s).logChat(steve, "on mysql");
            // The move on to DuckDB carries the extra "on mysql" row, while the flags and names
            // stay the same.
            s.await("up migrate-db duckdb --full-validation", "now using duckdb");
            assertEquals(before.get(0) + 1, counts(s).get(0));
            assertEquals(before.subList(1, 3), counts(s).subList(1, 3));
        }
    }

    @Test
    void refusalsAndAFailedValidationLeaveTheEngineInUse() throws Exception {
        // mysql on port 1 cannot be opened, which gives the "Could not open" refusal below.
        try (TestServer s = new TestServer(dir, config("duckdb", 1))) {
            s.run("join Steve");
            api(s).logChat(s.console.player("Steve"), "hi");
            DatabaseManager db = s.plugin().db();
            assertTrue(CoreCommandsTest.has(s.run("up migrate-db duckdb"), "already runs on duckdb"));
            s.await("up migrate-db mysql", "Could not open the mysql database");
            // Waits for the refused worker thread to end so its run does not overlap the next
            // migration.
            until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("UniversalProtect-Migration")),
                    "the refused run to end");
            // A name row left in the target makes the count of names differ after the copy.
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + s.dataFolder.toPath().resolve("database.db"));
                 Statement st = c.createStatement()) {
                // The Ghost row sits in the target before the copy, so the target ends with one
                // name row more than the source.
                st.execute("CREATE TABLE up_names (uuid VARCHAR(36), name VARCHAR(64), first_seen INTEGER)");
                st.execute("INSERT INTO up_names VALUES ('x', 'Ghost', 1)");
            }
            long names = counts(s).get(2);
            // Holding the database thread keeps the migration running long enough for the second
            // command to be refused.
            CountDownLatch held = hold(db);
            s.run("up migrate-db sqlite");
            assertTrue(CoreCommandsTest.has(s.run("up migrate-db sqlite"), "A database migration is already running."));
            held.countDown();
            // With 3 name rows in the source, the message reads "3 name rows, 4 copied".
            printed(s, "Migration failed: validation failed: " + names + " name rows, " + (names + 1) + " copied. Still using duckdb");
            until(() -> !db.isMigrating(), "the migrating flag to clear");
            assertEquals(DbType.DUCKDB, db.type());
            // Neither the engine nor database.type in config changed after the failed validation.
            assertEquals("duckdb", s.plugin().getConfig().getString("database.type"));
            long rows = counts(s).get(0);
            api(s).logChat(s.console.player("Steve"), "still duckdb");
            assertEquals(rows + 1, counts(s).get(0));
            // The failed copy left all rows of that moment in database.db, so the next migration
            // to sqlite is refused with exactly that count.
            s.await("up migrate-db sqlite", "The sqlite database already holds " + rows + " log rows");
        }
    }
}
