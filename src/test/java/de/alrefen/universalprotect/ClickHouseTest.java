package de.alrefen.universalprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import de.alrefen.universalprotect.api.UniversalProtectAPI;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ClickHouseServer;

/** The clickhouse engine, against the ClickHouse stand-in on a free loopback port. */
class ClickHouseTest {
    @TempDir
    Path dir;
    ClickHouseServer ch;

    @BeforeEach
    void start() throws Exception {
        ch = new ClickHouseServer(0);
    }

    @AfterEach
    void stop() throws Exception {
        ch.close();
    }

    TestServer server(String type) throws Exception {
        return new TestServer(dir, "database:\n  type: " + type + "\n  clickhouse:\n    host: 127.0.0.1\n    port: "
                + ch.port() + "\n");
    }

    static UniversalProtectAPI api(TestServer s) {
        return s.host.server.getServicesManager().load(UniversalProtectAPI.class);
    }

    /** Runs a console line and returns what was printed once the database thread is done. */
    static String text(TestServer s, String line) throws Exception {
        int from = s.out.size();
        s.run(line);
        s.flush();
        return String.join("\n", s.out.subList(from, s.out.size()));
    }

    static List<LogRow> rows(TestServer s) throws Exception {
        DatabaseManager db = s.plugin().db();
        return db.call(() -> db.selectRows(new Query(), true, 0, 0, null, null));
    }

    @Test
    void enablesLogsAndLooksUpWithFilters() throws Exception {
        try (TestServer s = server("clickhouse")) {
            assertTrue(s.out.contains("[UniversalProtect] Using database engine: clickhouse"), s.out.toString());
            s.run("join Steve");
            s.host.server.getScheduler().sync(() -> {
                api(s).logChat(s.console.player("Steve"), "Hello there");
                api(s).logChat(s.console.player("Steve"), "Äpfel essen");
                return api(s).logPlacement("Alex", new Location(Bukkit.getWorld("world"), 1, 64, 1),
                        Bukkit.createBlockData("minecraft:stone"));
            });
            String steve = text(s, "up lookup u:Steve");
            assertTrue(steve.contains("Hello there") && steve.contains("Äpfel essen") && !steve.contains("stone"), steve);
            String in = text(s, "up lookup i:HELLO");
            assertTrue(in.contains("Hello there") && !in.contains("Äpfel"), in);
            String ex = text(s, "up lookup e:hello");
            assertTrue(ex.contains("stone") && !ex.contains("Hello"), ex);
            // a filter matches the start of the data, also past ASCII letters
            String f = text(s, "up lookup a:chat f:ÄPFEL");
            assertTrue(f.contains("Äpfel essen") && !f.contains("Hello"), f);
            assertTrue(text(s, "up stats").contains("Rows: 3"));
        }
    }

    @Test
    void rollbackAndRestoreSetTheFlags() throws Exception {
        try (TestServer s = server("clickhouse")) {
            Block b = Bukkit.getWorld("world").getBlockAt(5, 64, 5);
            s.host.server.getScheduler().sync(() -> {
                api(s).logPlacement("Steve", b.getLocation(), Bukkit.createBlockData("minecraft:stone"));
                b.setType(Material.STONE);
                return null;
            });
            s.await("up rollback u:Steve t:1h r:#global", "Rollback complete");
            s.flush();
            assertEquals(Material.AIR, b.getType());
            assertTrue(rows(s).get(0).rolledBack());
            s.await("up restore u:Steve t:1h r:#global", "Restore complete");
            s.flush();
            assertEquals(Material.STONE, b.getType());
            assertFalse(rows(s).get(0).rolledBack());
        }
    }

    @Test
    void purgeDeletesOldRowsAndOptimizes() throws Exception {
        try (TestServer s = server("clickhouse")) {
            long old = System.currentTimeMillis() - 3 * 86_400_000L;
            for (String m : List.of("it's old", "old too"))
                s.plugin().db().log(new LogEntry(old, "chat", "Steve", null, "chat", m, "world", 0, 64, 0, null, null, 1, null));
            s.plugin().db().log(LogEntry.of("chat", "Steve", null, "chat", "it's new", "world", 0, 64, 0));
            List<String> out = s.await("up purge t:1d i:it's #optimize", "optimized");
            assertTrue(String.join("\n", out).contains("Removed 1 rows. Database optimized."), out.toString());
            assertEquals(List.of("old too", "it's new"), rows(s).stream().map(LogRow::data).toList());
        }
    }

    @Test
    void migratesADuckDbLogThereAndBack() throws Exception {
        try (TestServer s = server("duckdb")) {
            s.run("join Steve");
            api(s).logChat(s.console.player("Steve"), "first");
            api(s).logChat(s.console.player("Steve"), "second");
            s.flush();
            assertTrue(String.join("\n", s.await("up migrate-db clickhouse", "Migration complete"))
                    .contains("now using clickhouse with 2 rows"));
            assertTrue(text(s, "up lookup u:Steve").contains("second"));
            Files.delete(s.dataFolder.toPath().resolve("database.duckdb"));
            assertTrue(String.join("\n", s.await("up migrate-db duckdb", "Migration complete"))
                    .contains("now using duckdb with 2 rows"));
            assertEquals(List.of("first", "second"), rows(s).stream().map(LogRow::data).toList());
        }
    }
}
