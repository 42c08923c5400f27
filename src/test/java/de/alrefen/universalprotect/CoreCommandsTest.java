/*
 * Starts a fresh TestServer in a per-test folder and checks what the console and players get back
 * from the core /up subcommands. The server is steered with text commands such as join, as, perm,
 * op and tab. has is also used by ClickHouseTest and MigratorTest to search captured output.
 */
package de.alrefen.universalprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import de.alrefen.universalprotect.api.UniversalProtectAPI;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Enabling, status, stats, help, reload, consumer, tp and tab completion on the stand-in server. */
class CoreCommandsTest {
    @TempDir
    Path dir;

    /**
     * True when any line contains text anywhere in it, so part of a message is enough; an empty
     * list gives false.
     */
    static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    /**
     * Sends "tab <line>" and parses the first reply line, so "completions: lookup, rollback"
     * becomes [lookup, rollback]. The line starts either with a player name, which completes as
     * that player, or with the command itself for the console.
     */
    static List<String> completions(TestServer s, String line) throws Exception {
        String out = s.run("tab " + line).get(0);
        String list = out.substring("completions:".length()).trim();
        // Splitting an empty string yields one empty element, so an empty answer is turned into an
        // empty list here.
        return list.isEmpty() ? List.of() : List.of(list.split(", "));
    }

    @Test
    void enablesWithDuckDbAndAnswersStatusAndStats() throws Exception {
        // Without a config, TestServer starts on DuckDB and creates database.duckdb in the data
        // folder.
        try (TestServer s = new TestServer(dir)) {
            assertTrue(has(s.out, "Using database engine: duckdb"));
            assertTrue(new File(s.dataFolder, "database.duckdb").isFile());
            List<String> status = s.run("up status");
            assertTrue(has(status, "Database: duckdb"), status.toString());
            assertTrue(has(status, "Logging: Active"));
            List<String> stats = s.await("up stats", "Rows:");
            assertTrue(has(stats, "Engine: duckdb"));
            assertTrue(has(stats, "Rows: 0"), stats.toString());
            s.run("join Steve");
            UniversalProtectAPI api = s.host.server.getServicesManager().load(UniversalProtectAPI.class);
            assertTrue(api.logChat(s.console.player("Steve"), "hello"));
            // flush lets the queued chat row reach the database before stats counts the rows
            // again.
            s.flush();
            assertFalse(has(s.await("up stats", "Rows:"), "Rows: 0"));
        }
    }

    @Test
    void legacySqliteDatabaseIsKeptAndWrittenToConfig() throws Exception {
        File data = dir.resolve("plugins/UniversalProtect").toFile();
        data.mkdirs();
        // An empty database.db in the data folder before the first start is enough for the plugin
        // to pick sqlite and to write that choice into config.yml.
        Files.createFile(data.toPath().resolve("database.db"));
        try (TestServer s = new TestServer(dir)) {
            assertTrue(has(s.run("up status"), "Database: sqlite"));
            assertTrue(Files.readString(data.toPath().resolve("config.yml")).contains("type: sqlite"));
        }
        // A second start in the same folder still runs on sqlite.
        try (TestServer s = new TestServer(dir)) {
            assertTrue(has(s.run("up status"), "Database: sqlite"));
        }
    }

    @Test
    void helpShowsAdminLinesOnlyWithAdminPermission() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Alex");
            // Without universalprotect.use even help is refused. With it, help lists lookup but
            // not rollback until Alex is made op.
            assertTrue(has(s.run("as Alex up help"), "You don't have permission"));
            s.run("perm Alex universalprotect.use");
            List<String> help = s.run("as Alex up help");
            assertTrue(has(help, "/up lookup"));
            assertFalse(has(help, "/up rollback"));
            // consumer stays refused for a user who has only universalprotect.use.
            assertTrue(has(s.run("as Alex up consumer"), "You don't have permission for this."));
            s.run("op Alex");
            assertTrue(has(s.run("as Alex up help"), "/up rollback"));
        }
    }

    @Test
    void reloadReadsTheChangedConfig() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            assertEquals(15, s.plugin().settings().defaultLines());
            Path cfg = s.dataFolder.toPath().resolve("config.yml");
            // Rewrites the generated config in place, which relies on the file containing the
            // exact text "default-lines: 15".
            Files.writeString(cfg, Files.readString(cfg).replace("default-lines: 15", "default-lines: 7"));
            assertTrue(has(s.run("up reload"), "reloaded"));
            assertEquals(7, s.plugin().settings().defaultLines());
        }
    }

    @Test
    void consumerPausesAndResumesLogging() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Steve");
            Player steve = s.console.player("Steve");
            UniversalProtectAPI api = s.host.server.getServicesManager().load(UniversalProtectAPI.class);
            assertTrue(has(s.run("up consumer"), "Logging: Paused"));
            assertTrue(has(s.run("up status"), "Logging: Paused"));
            api.logChat(steve, "while paused");
            s.flush();
            // The same lookup runs before and after resuming: 0 rows while paused and 1 after, so
            // the chat sent while paused was dropped rather than held back.
            assertEquals(0, api.performLookup(0, List.of("Steve"), null, null, null, List.of(6), 0, null).size());
            assertTrue(has(s.run("up consumer"), "Logging: Resumed"));
            api.logChat(steve, "after");
            s.flush();
            assertEquals(1, api.performLookup(0, List.of("Steve"), null, null, null, List.of(6), 0, null).size());
        }
    }

    @Test
    void tpMovesAnAdminOnly() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Alex", "perm Alex universalprotect.use");
            // universalprotect.use alone is not enough for tp, and Alex stays in world.
            assertTrue(has(s.run("as Alex up tp world_nether 10 70 -5"), "You don't have permission for this."));
            assertEquals("world", s.console.player("Alex").getLocation().getWorld().getName());
            s.run("join Steve", "op Steve", "as Steve up tp world_nether 10 70 -5");
            Location l = s.console.player("Steve").getLocation();
            assertEquals("world_nether", l.getWorld().getName());
            // The target is the block centre: x 10 becomes 10.5 and z -5 becomes -5 + 0.5 = -4.5,
            // while y 70 is kept as given.
            assertEquals(10.5, l.getX());
            assertEquals(70, l.getY());
            assertEquals(-4.5, l.getZ());
            assertTrue(has(s.run("as Steve up tp nowhere 1 2 3"), "World not found."));
        }
    }

    @Test
    void tabCompletesSubcommandsKeysValuesAndListsByPermission() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Alex", "perm Alex universalprotect.use");
            assertTrue(completions(s, "up r").contains("rollback"));
            // Completing as Alex, who has only universalprotect.use, offers lookup but no admin
            // subcommand, and nothing at all after one.
            List<String> user = completions(s, "Alex up ");
            assertTrue(user.contains("lookup"));
            assertFalse(user.contains("rollback"));
            assertEquals(List.of(), completions(s, "Alex up rollback "));
            List<String> keys = completions(s, "up lookup u:Alex a");
            assertTrue(keys.contains("a:"), keys.toString());
            // The + or - prefix of an action is kept in the suggestion, and t:1 is offered with a
            // unit.
            assertTrue(completions(s, "up lookup a:+b").contains("a:+block"));
            assertTrue(completions(s, "up lookup t:1").contains("t:1h"));
            List<String> list = completions(s, "up lookup i:stone,dia");
            // In a comma list only the last item is completed and earlier items are kept; items
            // already listed are not offered again.
            assertTrue(list.contains("i:stone,diamond"), list.toString());
            assertFalse(completions(s, "up lookup i:stone,st").contains("i:stone,stone"));
            assertTrue(completions(s, "up lookup r:#w").contains("r:#world_nether"));
            // migrate-db suggests engine names by prefix, so du leaves only duckdb.
            assertEquals(List.of("duckdb"), completions(s, "up migrate-db du"));
        }
    }
}
