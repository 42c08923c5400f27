/*
 * Uses UniversalProtectAPI the way another plug-in would. Each test starts a TestServer on a
 * temporary folder and loads the API from the ServicesManager, then logs entries through it,
 * flushes, and reads them back. The reads go through the legacy String[] lookups, typed
 * LookupOptions lookups, rollback and restore, and hasPlaced/hasRemoved. Legacy rows are read by
 * position, index 7 holding the numeric action id and index 10 the block data. The last test
 * registers a PreLogEvent listener that cancels one entry and moves and renames another.
 */
package de.alrefen.universalprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import de.alrefen.universalprotect.api.LogResult;
import de.alrefen.universalprotect.api.LookupOptions;
import de.alrefen.universalprotect.api.PreLogEvent;
import de.alrefen.universalprotect.api.UniversalProtectAPI;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Java API as another plug-in uses it: obtained from the ServicesManager, then called. */
class ApiTest {
    @TempDir
    Path dir;

    /**
     * ServicesManager.load returns null when no provider is registered, so every test relies on
     * the plug-in having registered its API during start-up.
     */
    static UniversalProtectAPI api(TestServer s) {
        return s.host.server.getServicesManager().load(UniversalProtectAPI.class);
    }

    /**
     * Time 0 with every other filter null; the tests' orders show that the rows come newest first.
     */
    static List<String[]> byUser(UniversalProtectAPI api, String user) {
        return api.performLookup(0, List.of(user), null, null, null, null, 0, null);
    }

    @Test
    void logsPlacementsRemovalsChatCommandsAndInteractions() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            UniversalProtectAPI api = api(s);
            s.run("join Steve", "setblock world 5 64 5 minecraft:lever");
            Player steve = s.console.player("Steve");
            World w = s.host.server.getWorld("world");
            Location at = new Location(w, 3, 64, 3);
            // Each log call returns true when it accepted the entry.
            assertTrue(api.logPlacement("Builder", at, Material.STONE, null));
            assertTrue(api.logRemoval("Miner", at, w.getBlockAt(5, 64, 5).getBlockData()));
            assertTrue(api.logChat(steve, "hi"));
            assertTrue(api.logCommand(steve, "/spawn"));
            assertTrue(api.logInteraction("Steve", new Location(w, 5, 64, 5)));
            // A null user or a location without a world is refused with false rather than logged.
            assertFalse(api.logPlacement(null, at, Material.STONE, null));
            assertFalse(api.logInteraction("Steve", new Location(null, 0, 0, 0)));
            s.run("setblock world 6 64 6 minecraft:chest");
            Location chest = new Location(w, 6, 64, 6);
            // The registration and the change of slot 0 run in one server task, so the 5 diamonds
            // are recorded as put into that chest.
            s.host.server.getScheduler().sync(() -> {
                assertTrue(api.logContainerTransaction("Steve", chest));
                ((Container) chest.getBlock().getState()).getInventory().setItem(0, new ItemStack(Material.DIAMOND, 5));
                return null;
            });
            s.run("wait 200");
            s.flush();
            String[] placed = byUser(api, "Builder").get(0);
            // Index 10 holds the block data and index 7 the action id: "1" for the placement and
            // "0" for the removal.
            assertEquals("minecraft:stone", placed[10]);
            assertEquals("1", placed[7]);
            assertEquals("0", byUser(api, "Miner").get(0)[7]);
            List<String> steveActs = new ArrayList<>();
            // Filters on action ids 2, 6 and 7. Logged in the order chat, command, interaction,
            // they come back as 2, 7, 6, newest first.
            for (String[] r : api.performLookup(0, List.of("Steve"), null, null, null, List.of(2, 6, 7), 0, null)) steveActs.add(r[7]);
            assertEquals(List.of("2", "7", "6"), steveActs);
            LogResult.ContainerResult put = api.containerLookup(chest, 60).get(0);
            // The chest row reads as added, 5, DIAMOND.
            assertEquals(List.of(true, 5, Material.DIAMOND), List.of(put.isAdded(), put.getAmount(), put.getType()));
        }
    }

    @Test
    void legacyLookupsAndParseResult() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            UniversalProtectAPI api = api(s);
            World w = s.host.server.getWorld("world");
            Block b = w.getBlockAt(1, 70, 1);
            api.logPlacement("Alex", b.getLocation(), Material.OAK_STAIRS, null);
            // Before the flush the placement still sits in the queue, which queueLookup sees;
            // after the flush at 493 the queue is empty.
            assertEquals(1, api.queueLookup(b).size());
            api.logPlacement("Alex", new Location(w, 2, 70, 1), Material.DIRT, null);
            api.logRemoval("Alex", new Location(w, 40, 70, 1), Material.SAND, null);
            s.plugin().db().log(LogEntry.of("kill", "Steve", null, "kill", "zombie", "world", 30, 70, 30));
            s.flush();
            assertEquals(0, api.queueLookup(b).size());
            // Only the row at 1 70 1 matches this block, even though Alex has other rows nearby.
            List<String[]> at = api.blockLookup(b, 60);
            assertEquals(1, at.size());
            UniversalProtectAPI.ParseResult r = api.parseResult(at.get(0));
            assertEquals("Alex", r.getPlayer());
            assertEquals(Material.OAK_STAIRS, r.getType());
            assertEquals("place", r.getActionString());
            assertEquals(List.of(1, 70, 1), List.of(r.getX(), r.getY(), r.getZ()));
            assertEquals(w, r.getWorld());
            assertFalse(r.isRolledBack());
            assertEquals(Material.OAK_STAIRS, r.getBlockData().getMaterial());
            // The timestamp is compared with currentTimeMillis, so it is in milliseconds.
            assertTrue(Math.abs(System.currentTimeMillis() - r.getTimestamp()) < 60_000);
            // radius around the origin, action ids, included materials and paging
            Location o = new Location(w, 0, 70, 0);
            // A radius of 5 around 0 70 0 takes Alex's rows at 1 70 1 and 2 70 1 but not the sand
            // at 40 70 1.
            assertEquals(2, api.performLookup(60, List.of("Alex"), null, null, null, null, 5, o).size());
            // Action id 0 matches only the sand removal.
            assertEquals(1, api.performLookup(0, null, null, null, null, List.of(0), 0, null).size());
            assertEquals(1, api.performLookup(0, null, null, List.of(Material.DIRT), null, null, 0, null).size());
            // Bob is excluded but has no rows yet, and excluding SAND drops the removal, which
            // leaves the stairs, the dirt and the kill.
            assertEquals(3, api.performLookup(0, null, List.of("Bob"), null, List.of(Material.SAND), null, 0, null).size());
            // kill rows carry the entity type
            assertEquals(EntityType.ZOMBIE, api.parseResult(
                    api.performLookup(0, null, null, null, null, List.of(3), 0, null).get(0)).getEntityType());
            // A page holding one row returns only the dirt placement.
            List<String[]> page = api.performPartialLookup(0, List.of("Alex"), null, null, null, null, 0, null, 1, 1);
            assertEquals(1, page.size());
            assertEquals(Material.DIRT, api.parseResult(page.get(0)).getType());
            s.run("join Alex", "quit Alex");
            s.flush();
            // One join and one quit make two session rows.
            assertEquals(2, api.sessionLookup("Alex", 60).size());
            // a chat row whose text is only a bracket names no material
            s.plugin().db().log(LogEntry.of("chat", "Bob", null, "chat", "[", "world", 0, 70, 0));
            s.flush();
            // The bracket-only chat row is still found by user and returns one result.
            assertEquals(1, api.performLookup(0, List.of("Bob"), null, null, null, null, 0, null).size());
        }
    }

    @Test
    void typedLookupsThroughLookupOptions() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            UniversalProtectAPI api = api(s);
            s.run("join Steve");
            World w = s.host.server.getWorld("world");
            Location l = new Location(w, 7, 65, 7);
            api.logPlacement("Steve", l, Material.GLASS, null);
            api.logRemoval("Steve", new Location(w, 8, 65, 7), Material.DIRT, null);
            api.logChat(s.console.player("Steve"), "hello there");
            s.flush();
            // The PLACE filter leaves the glass but drops the dirt removal.
            List<LogResult.BlockResult> placed = api.blockLookup(LookupOptions.builder().user("Steve").time(60)
                    .blockActions(List.of(LookupOptions.BlockAction.PLACE)).build());
            assertEquals(1, placed.size());
            assertEquals(Material.GLASS, placed.get(0).getType());
            assertEquals("place", placed.get(0).getActionString());
            // A radius of 1 around 7 65 7 takes the placement and the removal one block away at 8
            // 65 7.
            assertEquals(2, api.blockLookup(LookupOptions.builder().radius(l, 1).build()).size());
            // Looking up the single block at 8 65 7 returns only the removal.
            assertEquals(1, api.blockLookup(w.getBlockAt(8, 65, 7), LookupOptions.builder().build()).size());
            assertEquals(1, api.blockLookup(LookupOptions.builder().excludeMaterials(List.of(Material.GLASS)).build()).size());
            // One page of one row returns a single result.
            assertEquals(1, api.blockLookup(LookupOptions.builder().limit(1, 1).build()).size());
            List<LogResult.MessageResult> chat = api.chatLookup("Steve", 60);
            assertEquals("hello there", chat.get(0).getMessage());
            assertEquals("chat", chat.get(0).getActionString());
            // No chat text starts with "bye", so nothing matches.
            assertEquals(0, api.chatLookup(LookupOptions.builder().textStartsWithAny(List.of("bye")).build()).size());
            List<LogResult.SessionResult> in = api.sessionLookup(LookupOptions.builder().user("Steve")
                    .sessionActions(List.of(LookupOptions.SessionAction.LOGIN)).build());
            assertEquals(1, in.size());
            assertTrue(in.get(0).isLogin());
        }
    }

    @Test
    void rollbackAndRestoreReportToTheConsole() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            UniversalProtectAPI api = api(s);
            World w = s.host.server.getWorld("world");
            s.run("setblock world 4 64 4 minecraft:obsidian");
            api.logRemoval("Griefer", new Location(w, 4, 64, 4), Material.OBSIDIAN, null);
            s.run("setblock world 4 64 4 minecraft:air");
            s.flush();
            // The rollback returns the one matched row and then reports its progress to the
            // console.
            assertEquals(1, api.performRollback(60, List.of("Griefer"), null, null, null, null, 0, null).size());
            s.await("wait 0", "Rollback complete: 1 changes");
            assertEquals(Material.OBSIDIAN, w.getBlockAt(4, 64, 4).getType());
            // After the rollback the obsidian is back and the row reads as rolled back.
            assertTrue(api.parseResult(byUser(api, "Griefer").get(0)).isRolledBack());
            api.performRestore(60, List.of("Griefer"), null, null, null, null, 0, null);
            s.await("wait 0", "Restore complete: 1 changes");
            // The restore reapplies the removal, leaving air again.
            assertEquals(Material.AIR, w.getBlockAt(4, 64, 4).getType());
        }
    }

    @Test
    void hasPlacedAndHasRemovedWithinTheWindow() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            UniversalProtectAPI api = api(s);
            Block b = s.host.server.getWorld("world").getBlockAt(9, 64, 9);
            api.logPlacement("Steve", b.getLocation(), Material.STONE, null);
            assertTrue(api.hasPlaced("Steve", b, 60, 0));
            // The same placement no longer counts when the last argument is 30 rather than 0.
            assertFalse(api.hasPlaced("Steve", b, 60, 30));
            // A different user or the other action type does not match.
            assertFalse(api.hasPlaced("Alex", b, 60, 0));
            assertFalse(api.hasRemoved("Steve", b, 60, 0));
            api.logRemoval("Steve", b.getLocation(), Material.STONE, null);
            assertTrue(api.hasRemoved("Steve", b, 60, 0));
        }
    }

    /**
     * Records each event's action, text, async flag and whether it runs on the main thread. It
     * cancels the text "secret" and turns every placement into one by #hidden at 100 64 100.
     */
    public static final class Amend implements Listener {
        final List<String> seen = new ArrayList<>();

        @EventHandler
        public void on(PreLogEvent e) {
            seen.add(e.getAction() + " " + e.getMessage() + " " + e.isAsynchronous() + " " + org.bukkit.Bukkit.isPrimaryThread());
            if ("secret".equals(e.getMessage())) e.setCancelled(true);
            if (e.getAction() == PreLogEvent.Action.BLOCK_PLACE) {
                e.setUser("#hidden");
                e.setLocation(new Location(e.getLocation().getWorld(), 100, 64, 100));
            }
        }
    }

    @Test
    void preLogEventCancelsOrAmendsEntries() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            UniversalProtectAPI api = api(s);
            s.run("join Steve");
            // Flushes before registering the listener, so the earlier join is already written and
            // never reaches it.
            s.flush();
            Amend l = new Amend();
            s.host.server.getPluginManager().registerEvents(l, s.plugin());
            Player steve = s.console.player("Steve");
            api.logChat(steve, "secret");
            api.logChat(steve, "open");
            api.logPlacement("Steve", new Location(steve.getWorld(), 1, 64, 1), Material.STONE, null);
            s.flush();
            // Chat entries arrive as UNKNOWN with their text. Every event is asynchronous and none
            // runs on the main thread.
            assertEquals(List.of("UNKNOWN secret true false", "UNKNOWN open true false", "BLOCK_PLACE null true false"), l.seen);
            // the amended placement keeps Steve's uuid, so it still matches Steve beside the open chat and the join
            assertEquals(List.of("1", "6", "8"), byUser(api, "Steve").stream().map(r -> r[7]).toList());
            UniversalProtectAPI.ParseResult moved = api.parseResult(byUser(api, "#hidden").get(0));
            // The amended location is the one written, not 1 64 1.
            assertEquals(List.of(100, 64, 100), List.of(moved.getX(), moved.getY(), moved.getZ()));
        }
    }
}
