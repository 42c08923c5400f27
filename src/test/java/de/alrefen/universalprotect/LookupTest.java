/*
 * Shares one TestServer across all tests and seeds it once: Steve's stone placement, Alex's
 * diamond ore removal, three chats by Steve, a nether placement three hours old and a session row
 * without data in the end. The tests then check how lookup filters, paging, near and the inspector
 * pick from these rows. The tests share state, because they teleport Steve, up page continues the
 * console's last lookup, and everyActionReadsAsWhatHappened adds rows under another player in
 * world_the_end. New checks must therefore not depend on test order.
 */
package de.alrefen.universalprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import de.alrefen.universalprotect.api.UniversalProtectAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /up lookup, near, page and the inspector, on rows logged through the API. */
class LookupTest {

    @TempDir
    static Path dir;
    static TestServer srv;
    static UniversalProtect plugin;

    @BeforeAll
    static void start() throws Exception {
        srv = new TestServer(dir);
        plugin = srv.plugin();
        srv.run("join Steve", "op Steve", "join Alex");
        UniversalProtectAPI api = srv.host.server.getServicesManager().load(UniversalProtectAPI.class);
        // The API calls that take worlds and block data run on the server thread through sync; the
        // task returns null because sync expects a value.
        srv.host.server.getScheduler().sync(() -> {
            // The placement is at 100 64 100 and the removal one step further along x at 102 64
            // 100; near, r:5 and the inspector look at this pair.
            api.logPlacement("Steve", new Location(Bukkit.getWorld("world"), 100, 64, 100), Bukkit.createBlockData("minecraft:stone"));
            api.logRemoval("Alex", new Location(Bukkit.getWorld("world"), 102, 64, 100), Bukkit.createBlockData("minecraft:diamond_ore"));
            for (String m : List.of("hello there", "bye now", "third one")) api.logChat(srv.console.player("Steve"), m);
            return null;
        });
        // an older row in the nether, and a session row (no data) in the end
        plugin.db().log(new LogEntry(System.currentTimeMillis() - 3 * 3_600_000L, "block", "Alex", null, "placed",
                "minecraft:gold_block", "world_nether", 100, 64, 100, null, null, 1, null));
        plugin.db().log(LogEntry.of("session", "Alex", null, "join", null, "world_the_end", 5, 64, 5));
    }

    @AfterAll
    static void stop() throws Exception {
        srv.close();
    }

    static String text(String line) throws Exception {
        return srv.text(line);
    }

    @Test
    void filtersNarrowTheRows() throws Exception {
        // 1:100 asks for page 1 at 100 lines, enough to show every seeded row on one page.
        String s = text("up lookup u:Steve 1:100");
        assertTrue(s.contains("placed stone") && s.contains("said hello there"), s);
        assertFalse(s.contains("diamond"), s);
        assertFalse(text("up lookup t:1h r:#world_nether").contains("gold block"));
        assertTrue(text("up lookup t:4h r:#world_nether").contains("Alex placed gold block"));
        srv.run("tp Steve world 100 64 100");
        // With Steve at 100 64 100, r:5 reaches the stone at distance 0 and the diamond ore at
        // distance 2.
        s = text("as Steve up lookup r:5 1:100");
        assertTrue(s.contains("stone") && s.contains("diamond ore") && !s.contains("hello"), s);
        // a:-block keeps removals only, so the placed stone drops out.
        s = text("up lookup a:-block 1:100");
        assertTrue(s.contains("broke diamond ore") && !s.contains("placed stone"), s);
        s = text("up lookup i:diamond 1:100");
        assertTrue(s.contains("diamond ore") && !s.contains("stone") && !s.contains("hello"), s);
        // an exclude term keeps rows that have no data at all
        s = text("up lookup e:stone,diamond,gold 1:100");
        assertTrue(s.contains("Alex logged in") && !s.contains("stone") && s.contains("hello"), s);
        // Filter terms match the start of a chat line: "hello there" starts with hel and "third
        // one" with th, while "bye now" starts with neither.
        s = text("up lookup a:chat f:hel,th");
        assertTrue(s.contains("hello there") && s.contains("third one") && !s.contains("bye"), s);
    }

    @Test
    void countSummaryAndNothingFound() throws Exception {
        assertTrue(text("up lookup u:Steve a:chat #count").contains("3 matching entries"));
        // The summary counts rows per player and action across both worlds: Steve's three chats
        // give "3× chat" and Alex's removal gives "1× broke".
        String s = text("up lookup r:#world,#world_nether a:block,chat #summary");
        assertTrue(s.contains("• Steve 3× chat") && s.contains("• Alex 1× broke"), s);
        assertTrue(text("up lookup u:Nobody").contains("No results found."));
    }

    @Test
    void pagesKeepTheQueryAndLineCount() throws Exception {
        // 1:2 means two lines per page, so three entries give two pages. Newest comes first, so
        // page 1 holds third one and bye now, and page 2 holds hello there.
        String s = text("up lookup u:Steve a:chat 1:2");
        assertTrue(s.contains("1/2 (3 entries)") && s.contains("third one") && s.contains("bye now") && !s.contains("hello"), s);
        // up page with no arguments moves to the next page of the last query. With 1:5 it reruns
        // the query at five lines per page, which fits all three entries on page 1/1.
        s = text("up page");
        assertTrue(s.contains("2/2") && s.contains("hello there") && !s.contains("bye"), s);
        s = text("up page 1:5");
        assertTrue(s.contains("1/1") && s.contains("hello there") && s.contains("third one"), s);
        String silent = text("up lookup u:Steve a:chat #silent");
        // Three entries give exactly three lines, so #silent prints the rows and nothing around
        // them.
        assertEquals(3, silent.lines().count(), silent);
        s = text("up lookup a:+block r:#world #verbose");
        // #verbose adds the coordinates and a full yyyy-MM-dd HH:mm:ss time after the world name.
        assertTrue(s.matches("(?s).*world 100 64 100] \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"), s);
    }

    @Test
    void nearAndInspectorClicks() throws Exception {
        // From 101 64 101 both seeded blocks are near, while near leaves out the chat rows.
        srv.run("tp Steve world 101 64 101");
        String s = text("as Steve up near");
        assertTrue(s.contains("placed stone") && s.contains("broke diamond ore") && !s.contains("said"), s);
        srv.run("as Steve up inspect");
        // After up inspect turns inspecting on for Steve, a left click reports the clicked block
        // itself.
        s = text("click Steve left 100 64 100 up");
        assertTrue(s.contains("placed stone") && !s.contains("diamond"), s);
        // a right click looks at the block in front of the clicked face
        s = text("click Steve right 101 64 100 east");
        // Clicking the east face of 101 64 100 reports 102 64 100, one step along x, where the
        // diamond ore was broken.
        assertTrue(s.contains("broke diamond ore") && !s.contains("stone"), s);
    }

    @Test
    void badParametersAreReported() throws Exception {
        assertTrue(text("up lookup t:abc").contains("Invalid time"));
        assertTrue(text("up lookup a:block f:hi").contains("can only be combined with a:chat"));
        // A radius needs a player's position, so the console is pointed at r:#global instead.
        assertTrue(text("up lookup r:10").contains("From the console use r:#global"));
    }

    /** A sender that keeps the markup it is sent. */
    static final class Mini implements CommandSender {
        final List<String> got = new CopyOnWriteArrayList<>();
        @Override public void sendMessage(String t) { got.add(t); }
        @Override public void sendMessage(Component c) { got.add(MiniMessage.miniMessage().serialize(c)); }
        @Override public boolean hasPermission(String p) { return true; }
    }

    @Test
    void everyActionReadsAsWhatHappened() throws Exception {
        String uuid = UUID.randomUUID().toString();
        // Registering OldName first and NewName after the rows makes a lookup by the new name show
        // the rename and the old name with "(now NewName)".
        plugin.db().playerSeen(UUID.fromString(uuid), "OldName");
        // frame0 goes in as the earlier state of the frame row only, which produces the
        // "item_frame (empty) → item_frame (diamond)" line.
        String frame0 = "frame:item_frame:NORTH:NONE:1:-:-", frame1 = "frame:item_frame:NORTH:NONE:1:diamond:AAAA";
        // Each row is action, data and amount, with one row per action the output should word
        // differently.
        Object[][] rows = {
                {"placed", frame1, 1}, {"use", "lever", 1}, {"put", "diamond x3", 3}, {"take", "stone x64", 64},
                {"inv_add", "apple x2", 2}, {"ender_add", "emerald x5", 5}, {"drop", "dirt x1", 1},
                {"tool_break", "iron_pickaxe x1", 1}, {"buy", "bread x6", 6}, {"sign", "Shop | <red>cheap", 1},
                {"frame", frame1, 1}, {"kill", "player:Bob", 1}, {"spawn", "zombie", 1}, {"death", "#lava", 1},
                {"command", "/home", 1}, {"quit", null, 1},
        };
        // Every row carries "SECRET" in the field after the earlier state, and the final assertion
        // requires that this text never reaches the output.
        for (Object[] r : rows)
            plugin.db().log(new LogEntry(System.currentTimeMillis(), "t", "OldName", uuid, (String) r[0], (String) r[1],
                    "world_the_end", 40, 64, 40, "frame".equals(r[0]) ? frame0 : null, "SECRET", (Integer) r[2], null));
        srv.flush();
        // nextId() - 1 is the id of the last row written, the quit row, which is flagged as rolled
        // back so that its line is struck through.
        plugin.db().markRolledBack(List.of(plugin.db().nextId().get() - 1), true);
        plugin.db().playerSeen(UUID.fromString(uuid), "NewName");
        Mini m = new Mini();
        // Dispatches on the server thread with Mini as the sender so the reply keeps its markup;
        // flush follows before the collected lines are read.
        srv.host.server.getScheduler().sync(() -> srv.host.server.dispatchCommand(m, "up lookup u:NewName 1:30"));
        srv.flush();
        String got = String.join("\n", m.got);
        // The sign text's own <red> is expected escaped with a backslash, so it shows as text
        // instead of colouring the line.
        for (String want : List.of("<green>placed</green> <white>item_frame (diamond)", "used</yellow> <white>lever",
                "put</green> <white>diamond ×3</white> <gray>into a container", "took</red> <white>stone ×64",
                "added</green> <white>apple ×2</white> <gray>to the inventory", "put</green> <white>emerald ×5</white> <gray>into the ender chest",
                "dropped</red> <white>dirt ×1", "wore out</red> <white>iron_pickaxe ×1", "bought</green> <white>bread ×6",
                "wrote</yellow> <white>Shop | \\<red>cheap</white>", "<white>item_frame (empty)</white> <gray>→</gray> <white>item_frame (diamond)",
                "killed</red> <white>player Bob", "spawned</green> <white>zombie", "died</red> <gray>by</gray> <gold>lava",
                "ran</gray> <white>/home", "logged out", "changed name</yellow> <white>OldName -> NewName",
                "<white>OldName</white> <gray>(now NewName)</gray>", "<click:run_command:'/up tp world_the_end 40 64 40'>"))
            assertTrue(got.contains(want), want + " in\n" + got);
        // [^\n]* keeps the strikethrough and "logged out" on the same line, so the check is tied
        // to the rolled-back quit row.
        assertTrue(got.matches("(?s).*<strikethrough>[^\n]*logged out.*"), got);
        assertFalse(got.contains("SECRET"), got);
    }
}
