/*
 * Runs the plugin in a TestServer whose database section points at a ClickHouseServer, opened
 * before each test and closed after it. It checks lookups with user, action, include, exclude and
 * filter terms, rollback and restore flags, a purge with optimize, and a migration from DuckDB to
 * ClickHouse and back. start must run first because config reads the bound port from ch. Each test
 * opens its TestServer in try-with-resources, so the plugin shuts down before stop closes the
 * server.
 */
package de.alrefen.universalprotect;

import static de.alrefen.universalprotect.CoreCommandsTest.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ClickHouseServer;

/** database.type clickhouse, against the ClickHouse stand-in on a free loopback port. */
class ClickHouseTest {
    @TempDir
    Path dir;
    ClickHouseServer ch;

    @BeforeEach
    void start() throws Exception {
        // Port 0 leaves the choice of port to the server, and config reads the real port back
        // through port().
        ch = new ClickHouseServer(0);
    }

    @AfterEach
    void stop() throws Exception {
        ch.close();
    }

    String config(String type) {
        // For a bound port of 40000 the YAML ends in "port: 40000". config("duckdb") keeps the
        // clickhouse section as well, which is what lets migrate-db reach ClickHouse later.
        return "database:\n  type: " + type + "\n  clickhouse:\n    host: 127.0.0.1\n    port: " + ch.port() + "\n";
    }

    @Test
    void enablesLogsAndLooksUpWithFilters() throws Exception {
        try (TestServer s = new TestServer(dir, config("clickhouse"))) {
            assertTrue(has(s.out, "Using database engine: clickhouse"), s.out.toString());
            // Alex's stone placement is the one non-chat row, so the a:chat lookup can show that
            // it is left out.
            s.run("join Steve", "chat Steve Hello there", "chat Steve Äpfel essen", "join Alex", "place Alex 1 64 1 minecraft:stone");
            String steve = s.text("up lookup u:Steve a:chat");
            assertTrue(steve.contains("Hello there") && steve.contains("Äpfel essen") && !steve.contains("stone"), steve);
            // i:HELLO finds "Hello there", so include terms ignore case, and the lookup still
            // skips the Äpfel line.
            String in = s.text("up lookup i:HELLO");
            assertTrue(in.contains("Hello there") && !in.contains("Äpfel"), in);
            // e:hello over chat and block rows drops only "Hello there", while the placement and
            // the Äpfel chat stay.
            String ex = s.text("up lookup e:hello a:chat,block");
            assertTrue(ex.contains("placed stone") && ex.contains("Äpfel") && !ex.contains("Hello"), ex);
            // a filter matches the start of the data, letters past ASCII too
            String f = s.text("up lookup a:chat f:ÄPFEL");
            assertTrue(f.contains("Äpfel essen") && !f.contains("Hello"), f);
        }
    }

    @Test
    void rollbackAndRestoreSetTheFlags() throws Exception {
        try (TestServer s = RollbackTest.steveBuilt(dir, config("clickhouse"))) {
            s.await("up rollback u:Steve t:1h r:#global", "Rollback complete");
            RollbackTest.assertBuilt(s, false);
            // Index 1 of counts is the rolled-back row count: two rows are flagged after the
            // rollback and none after the restore, so the rows stay and only the flag changes.
            assertEquals(2L, MigratorTest.counts(s).get(1));
            s.await("up restore u:Steve t:1h r:#global", "Restore complete");
            RollbackTest.assertBuilt(s, true);
            assertEquals(0L, MigratorTest.counts(s).get(1));
        }
    }

    @Test
    void purgeDeletesOldRowsAndOptimizes() throws Exception {
        try (TestServer s = new TestServer(dir, config("clickhouse"))) {
            // Three days is 3 × 86,400,000 = 259,200,000 ms back, well past the t:1d cutoff.
            long old = System.currentTimeMillis() - 3 * 86_400_000L;
            for (String m : List.of("it's old", "old too"))
                s.plugin().db().log(new LogEntry(old, "chat", "Steve", null, "chat", m, "world", 0, 64, 0, null, null, 1, null));
            s.plugin().db().log(LogEntry.of("chat", "Steve", null, "chat", "it's new", "world", 0, 64, 0));
            // Only "it's old" is both older than a day and contains the term it's: "old too" lacks
            // the term and "it's new" is recent, hence exactly one removed row. The term also
            // carries a single quote into the purge.
            assertTrue(has(s.await("up purge t:1d i:it's #optimize", "optimized"), "Removed 1 rows. Database optimized."));
            assertEquals(List.of("Steve chat old too world 0 64 0", "Steve chat it's new world 0 64 0"), ActionLoggerTest.rows(s, "chat"));
        }
    }

    @Test
    void migratesADuckDbLogThereAndBack() throws Exception {
        try (TestServer s = new TestServer(dir, config("duckdb"))) {
            s.run("join Steve", "chat Steve first", "chat Steve second");
            List<Long> counts = MigratorTest.counts(s);
            assertTrue(has(s.await("up migrate-db clickhouse", "Migration complete"), "now using clickhouse with " + counts.get(0) + " rows"));
            assertTrue(s.text("up lookup u:Steve a:chat").contains("second"));
            // Removing the DuckDB file leaves the way back empty, because a migration into a
            // database that already holds log rows is refused.
            Files.delete(s.dataFolder.toPath().resolve("database.duckdb"));
            assertTrue(has(s.await("up migrate-db duckdb", "Migration complete"), "now using duckdb"));
            // All three counts (rows, rolled-back rows, name rows) come back unchanged after the
            // round trip.
            assertEquals(counts, MigratorTest.counts(s));
            assertEquals(List.of("Steve chat first world 0 64 0", "Steve chat second world 0 64 0"), ActionLoggerTest.rows(s, "chat"));
        }
    }
}
