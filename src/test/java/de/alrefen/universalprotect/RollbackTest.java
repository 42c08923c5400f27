/*
 * Drives rollback, restore, preview, apply, cancel, undo and purge as console lines on a
 * TestServer, then reads results back through its block, chest, inv, signtext and entities
 * commands. steveBuilt and steveLooted set up fixed histories, and assertBuilt checks both blocks
 * of the built scene at once. Commands that answer after database work go through await with the
 * text ending their reply.
 */
package de.alrefen.universalprotect;

import static de.alrefen.universalprotect.CoreCommandsTest.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rollback, restore, preview, apply, cancel, undo and purge on the stand-in server. */
class RollbackTest {
    @TempDir
    Path dir;

    static String one(TestServer s, String line) throws Exception {
        return s.run(line).get(0);
    }

    /** Steve (op, at 0 64 0) broke oak stairs at 1 64 1 and placed stone at 2 64 1. */
    static TestServer steveBuilt(Path dir, String config) throws Exception {
        TestServer s = new TestServer(dir, config);
        // The console sets the stairs, so only Steve's break and place are logged; the facing
        // state shows that rollback restores the full block state.
        s.run("join Steve", "op Steve", "setblock world 1 64 1 minecraft:oak_stairs[facing=east]",
                "break Steve 1 64 1", "place Steve 2 64 1 minecraft:stone");
        return s;
    }

    static void assertBuilt(TestServer s, boolean built) throws Exception {
        // built true expects the state after Steve acted, air and stone; false the state before,
        // stairs and air.
        assertEquals("world 1 64 1: minecraft:" + (built ? "air" : "oak_stairs[facing=east]"), one(s, "block world 1 64 1"));
        assertEquals("world 2 64 1: minecraft:" + (built ? "stone" : "air"), one(s, "block world 2 64 1"));
    }

    /** Alex filled the chest at 3 64 3 with 5 diamonds, Steve took them. */
    static TestServer steveLooted(Path dir) throws Exception {
        TestServer s = new TestServer(dir);
        // The chest's history holds Alex's put of 5 diamonds and Steve's take of the same 5, so
        // either player can be rolled back alone.
        s.run("join Steve", "op Steve", "join Alex", "setblock world 3 64 3 minecraft:chest", "give Alex diamond 5",
                "open Alex 3 64 3", "put Alex diamond 5", "close Alex", "open Steve 3 64 3", "take Steve diamond 5", "close Steve");
        return s;
    }

    @Test
    void rollbackPutsBrokenBlocksBackAndTakesPlacedOnesAway() throws Exception {
        try (TestServer s = steveBuilt(dir, null)) {
            // Steve gives no r:, and his break and place count as 2 block changes.
            assertTrue(has(s.await("as Steve up rollback t:1h", "Rollback complete"), "Blocks: 2 changed"));
            assertBuilt(s, false);
            assertTrue(has(s.run("up rollback t:1h"), "you must specify the area"));
        }
    }

    @Test
    void restoreFromTheConsoleRedoesWhatARollbackUndid() throws Exception {
        try (TestServer s = steveBuilt(dir, null)) {
            s.await("up rollback t:1h r:#global", "Rollback complete");
            // #global and #world both cover the rows' world, while #world_nether matches none.
            assertTrue(has(s.await("up restore t:1h r:#world", "Restore complete"), "Blocks: 2 changed"));
            assertBuilt(s, true);
            assertTrue(has(s.await("up restore t:1h r:#world_nether", "Nothing"), "Nothing to restore"));
        }
    }

    @Test
    void previewChangesNothingUntilApply() throws Exception {
        try (TestServer s = steveBuilt(dir, null)) {
            // The preview only sends block changes to Steve's client and leaves the world as
            // built.
            List<String> shown = s.await("as Steve up rollback t:1h #preview", "[Apply]");
            assertTrue(has(shown, "[Steve] (block change world 1 64 1 -> minecraft:oak_stairs[facing=east])"), shown.toString());
            assertTrue(has(shown, "air ×1"));
            assertBuilt(s, true);
            // The apply reply includes a client change at 1 64 1 to air, the world is rolled back,
            // and the preview is used up.
            List<String> applied = s.await("as Steve up apply", "Rollback complete");
            assertTrue(has(applied, "(block change world 1 64 1 -> minecraft:air)"), applied.toString());
            assertBuilt(s, false);
            assertTrue(has(s.run("as Steve up apply"), "No pending preview"));
        }
    }

    @Test
    void cancelAndExpiryDropThePreview() throws Exception {
        try (TestServer s = steveBuilt(dir, "preview:\n  timeout-seconds: 10\n")) {
            s.await("as Steve up rollback t:1h #preview", "[Apply]");
            // Cancelling resends the world's real block at 1 64 1 and drops the preview, so a
            // second cancel finds none.
            List<String> cancelled = s.run("as Steve up cancel");
            assertTrue(has(cancelled, "(block change world 1 64 1 -> minecraft:air)"), cancelled.toString());
            assertTrue(has(cancelled, "Preview cancelled."));
            assertTrue(has(s.run("as Steve up cancel"), "No pending preview."));
            s.await("as Steve up rollback t:1h #preview", "[Apply]");
            // With a 10-second timeout the preview expires during wait 1 and the client gets the
            // real stone again; nothing is left to apply.
            assertTrue(has(s.await("wait 1", "Preview expired."), "(block change world 2 64 1 -> minecraft:stone)"));
            assertTrue(has(s.run("as Steve up apply"), "No pending preview"));
            assertBuilt(s, true);
        }
    }

    @Test
    void undoRevertsOnceAndTheRowsCanBeRolledBackAgain() throws Exception {
        try (TestServer s = steveLooted(dir)) {
            // Rolling back Steve's take moves the diamonds from his inventory into the chest; undo
            // moves them out again.
            s.await("up rollback t:1h r:#global u:Steve", "Rollback complete");
            assertTrue(has(s.await("up undo", "Undo complete"), "Containers: 1 transactions"));
            assertEquals("world 3 64 3: (empty)", one(s, "chest world 3 64 3"));
            assertEquals("Steve: diamond x5", one(s, "inv Steve"));
            assertTrue(has(s.run("up undo"), "No pending actions to undo."));
            // undone rows count as not rolled back: a restore has nothing to hand out twice
            assertTrue(has(s.await("up restore t:1h r:#global u:Steve", "Nothing"), "Nothing to restore"));
            // As the rows count as not rolled back, the same rollback runs again and refills the
            // chest.
            s.await("up rollback t:1h r:#global u:Steve", "Rollback complete");
            assertEquals("world 3 64 3: diamond x5", one(s, "chest world 3 64 3"));
        }
    }

    @Test
    void undoMovesOnlyWhatTheRollbackMoved() throws Exception {
        try (TestServer s = steveLooted(dir)) {
            // Alex's diamonds are gone from the chest, so rolling back the put takes none from it
            s.await("up rollback t:1h r:#global u:Alex", "Rollback complete");
            s.await("up undo", "Undo complete");
            assertEquals("world 3 64 3: (empty)", one(s, "chest world 3 64 3"));
            // the chest is full, so rolling back Steve's take drops the diamonds: undo takes none of the chest's own
            s.run("give Alex dirt 1664", "give Alex diamond 64", "open Alex 3 64 3", "put Alex dirt 1664", "put Alex diamond 64", "close Alex");
            s.await("up rollback t:1h r:#global u:Steve", "Rollback complete");
            s.await("up undo", "Undo complete");
            assertTrue(one(s, "chest world 3 64 3").endsWith("dirt x64, diamond x64"));
        }
    }

    @Test
    void purgeKeepsADayAndOptimizeRunsAlone() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            long old = System.currentTimeMillis() - 3 * 86_400_000L;
            // The full constructor sets a timestamp three days back; LogEntry.of stamps the
            // current time.
            s.plugin().db().log(new LogEntry(old, "chat", "Steve", null, "chat", "old", "world", 0, 64, 0, null, null, 1, null));
            s.plugin().db().log(LogEntry.of("chat", "Steve", null, "chat", "new", "world", 0, 64, 0));
            // t:23h is under the 24-hour floor, and a purge without t: only prints usage, so
            // neither removes a row.
            assertTrue(has(s.run("up purge t:23h"), "Purge must keep at least 24 hours"));
            assertTrue(has(s.run("up purge"), "Usage: /up purge"));
            // t:2d removes only the three-day-old row, leaving 1.
            assertTrue(has(s.await("up purge t:2d", "Purge complete"), "Removed 1 rows."));
            assertTrue(has(s.await("up stats", "Rows:"), "Rows: 1"));
            List<String> opt = s.await("up purge #optimize", "optimized");
            assertTrue(has(opt, "Database optimized.") && !has(opt, "Purge complete"), opt.toString());
        }
    }

    @Test
    void blockExtrasBringBackChestContentsAndSignText() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            // The chest holds 7 iron ingots and the sign reads Hello on its front when Steve
            // breaks both, so the break rows must carry contents and text.
            s.run("join Alex", "join Steve", "setblock world 5 64 5 minecraft:chest[facing=north]", "setblock world 6 64 5 minecraft:oak_sign",
                    "give Alex iron_ingot 7", "open Alex 5 64 5", "put Alex iron_ingot 7", "close Alex", "sign Alex 6 64 5 Hello",
                    "break Steve 5 64 5", "break Steve 6 64 5");
            s.await("up rollback t:1h r:#world u:Steve", "Rollback complete");
            assertEquals("world 5 64 5: iron_ingot x7", one(s, "chest world 5 64 5"));
            assertEquals("world 6 64 5: front \"Hello\" \"\" \"\" \"\", back \"\" \"\" \"\" \"\"", one(s, "signtext world 6 64 5"));
            // Restore breaks them again, leaving air.
            s.await("up restore t:1h r:#world u:Steve", "Restore complete");
            assertEquals("world 5 64 5: minecraft:air", one(s, "block world 5 64 5"));
        }
    }

    @Test
    void lootedChestGetsItemsBackAndTheLooterLosesThem() throws Exception {
        try (TestServer s = steveLooted(dir)) {
            // Without r:, Steve rolls back his own take: the chest regains the diamonds and his
            // inventory loses them, counted as 1 inventory change.
            List<String> done = s.await("as Steve up rollback t:1h u:Steve", "Rollback complete");
            assertTrue(has(done, "Inventories: 1 changes"), done.toString());
            assertEquals("world 3 64 3: diamond x5", one(s, "chest world 3 64 3"));
            assertEquals("Steve: (empty)", one(s, "inv Steve"));
            s.await("up restore t:1h r:#global u:Steve", "Restore complete");
            assertEquals("world 3 64 3: (empty)", one(s, "chest world 3 64 3"));
            assertEquals("Steve: diamond x5", one(s, "inv Steve"));
        }
    }

    @Test
    void killedAnimalComesBackAndSpawnedOneGoes() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            // Steve kills a cow and a pig is spawned from a spawner egg with no player, both at 8
            // 64 8.
            s.run("join Steve", "kill Steve cow 8 64 8", "spawn pig spawner_egg 8 64 8");
            assertEquals("world 8 64 8 2: pig at 8.5 64.0 8.5", one(s, "entities world 8 64 8 2"));
            // a:kill,spawn covers both rows: the cow returns and the pig is removed.
            s.await("up rollback t:1h r:#world a:kill,spawn", "Rollback complete");
            assertEquals("world 8 64 8 2: cow at 8.5 64.0 8.5", one(s, "entities world 8 64 8 2"));
            // the cow came back under the uuid of the kill row, so a restore finds and removes it
            assertTrue(has(s.await("up restore t:1h r:#world a:kill,spawn", "Restore complete"), "Entities: 1 restored, 1 removed"));
            assertEquals("world 8 64 8 2: pig at 8.5 64.0 8.5", one(s, "entities world 8 64 8 2"));
            // Another rollback swaps them again, and undo reverses it.
            s.await("up rollback t:1h r:#world a:kill,spawn", "Rollback complete");
            assertEquals("world 8 64 8 2: cow at 8.5 64.0 8.5", one(s, "entities world 8 64 8 2"));
            s.await("up undo", "Undo complete");
            assertEquals("world 8 64 8 2: pig at 8.5 64.0 8.5", one(s, "entities world 8 64 8 2"));
        }
    }

    @Test
    void itemFramesComeBackWithTheirItemAndGo() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            // Alex hangs frames facing north and south on 9 65 9 and puts the sword in one; Steve
            // breaks both and places one at 9 65 12.
            s.run("join Alex", "join Steve", "give Alex diamond_sword 1", "frame place Alex 9 65 9 north", "frame place Alex 9 65 9 south",
                    "frame put Alex 9 65 9 diamond_sword", "frame break Steve 9 65 9", "frame break Steve 9 65 9", "frame place Steve 9 65 12 east");
            // Three changes: two frame breaks and one placement.
            assertTrue(has(s.await("up rollback t:1h r:#world u:Steve", "Rollback complete"), "Blocks: 3 changed"));
            // the dropped frames and sword still lie there too; both frames of the block come back
            String frames = one(s, "entities world 9 65 9 0.5");
            assertTrue(frames.contains("item_frame at 9.0 65.0 9.0 facing north holding diamond_sword"), frames);
            assertTrue(frames.contains("item_frame at 9.0 65.0 9.0 facing south holding nothing"), frames);
            assertEquals("world 9 65 12 0.5: (none)", one(s, "entities world 9 65 12 0.5"));
        }
    }
}
