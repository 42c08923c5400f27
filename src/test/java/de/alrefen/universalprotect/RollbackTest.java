package de.alrefen.universalprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rollback, restore, preview, apply, cancel, undo and purge on the stand-in server. */
class RollbackTest {
    @TempDir
    Path dir;

    static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    static String one(TestServer s, String line) throws Exception {
        return s.run(line).get(0);
    }

    /** Steve (op, at 0 64 0) broke oak stairs at 1 64 1 and placed stone at 2 64 1. */
    static TestServer steveBuilt(Path dir, String config) throws Exception {
        TestServer s = new TestServer(dir, config);
        s.run("join Steve", "op Steve", "setblock world 2 64 1 minecraft:stone");
        String id = s.console.player("Steve").getUniqueId().toString();
        s.plugin().db().log(LogEntry.of("block", "Steve", id, "broke", "minecraft:oak_stairs[facing=east]", "world", 1, 64, 1)
                .withOld("minecraft:oak_stairs[facing=east]", null));
        s.plugin().db().log(LogEntry.of("block", "Steve", id, "placed", "minecraft:stone", "world", 2, 64, 1)
                .withOld("minecraft:air", null));
        return s;
    }

    static void assertBuilt(TestServer s, boolean built) throws Exception {
        assertEquals("world 1 64 1: minecraft:" + (built ? "air" : "oak_stairs[facing=east]"), one(s, "block world 1 64 1"));
        assertEquals("world 2 64 1: minecraft:" + (built ? "stone" : "air"), one(s, "block world 2 64 1"));
    }

    /** Steve took 5 diamonds out of the chest at 3 64 3 (container and inventory rows). */
    static TestServer steveLooted(Path dir) throws Exception {
        TestServer s = new TestServer(dir);
        s.run("join Steve", "op Steve", "setblock world 3 64 3 minecraft:chest");
        s.console.player("Steve").getInventory().addItem(new ItemStack(Material.DIAMOND, 5));
        String id = s.console.player("Steve").getUniqueId().toString();
        String proto = ItemSerializer.encodeProto(new ItemStack(Material.DIAMOND));
        s.plugin().db().log(LogEntry.of("container", "Steve", id, "take", "diamond x5", "world", 3, 64, 3)
                .withOld(null, proto).withAmount(5, null));
        s.plugin().db().log(LogEntry.of("inventory", "Steve", id, "inv_add", "diamond x5", "world", 0, 64, 0)
                .withOld(null, proto).withAmount(5, null));
        return s;
    }

    @Test
    void rollbackPutsBrokenBlocksBackAndTakesPlacedOnesAway() throws Exception {
        try (TestServer s = steveBuilt(dir, null)) {
            assertTrue(has(s.await("as Steve up rollback t:1h", "Rollback complete"), "Blocks: 2 changed"));
            assertBuilt(s, false);
            assertTrue(has(s.run("up rollback t:1h"), "you must specify the area"));
        }
    }

    @Test
    void restoreFromTheConsoleRedoesWhatARollbackUndid() throws Exception {
        try (TestServer s = steveBuilt(dir, null)) {
            s.await("up rollback t:1h r:#global", "Rollback complete");
            assertTrue(has(s.await("up restore t:1h r:#world", "Restore complete"), "Blocks: 2 changed"));
            assertBuilt(s, true);
            assertTrue(has(s.await("up restore t:1h r:#world_nether", "Nothing"), "Nothing to restore"));
        }
    }

    @Test
    void previewChangesNothingUntilApply() throws Exception {
        try (TestServer s = steveBuilt(dir, null)) {
            List<String> shown = s.await("as Steve up rollback t:1h #preview", "[Apply]");
            assertTrue(has(shown, "[Steve] (block change world 1 64 1 -> minecraft:oak_stairs[facing=east])"), shown.toString());
            assertTrue(has(shown, "air ×1"));
            assertBuilt(s, true);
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
            List<String> cancelled = s.run("as Steve up cancel");
            assertTrue(has(cancelled, "(block change world 1 64 1 -> minecraft:air)"), cancelled.toString());
            assertTrue(has(cancelled, "Preview cancelled."));
            assertTrue(has(s.run("as Steve up cancel"), "No pending preview."));
            s.await("as Steve up rollback t:1h #preview", "[Apply]");
            assertTrue(has(s.await("wait 1", "Preview expired."), "(block change world 2 64 1 -> minecraft:stone)"));
            assertTrue(has(s.run("as Steve up apply"), "No pending preview"));
            assertBuilt(s, true);
        }
    }

    @Test
    void undoRevertsOnceAndTheRowsCanBeRolledBackAgain() throws Exception {
        try (TestServer s = steveLooted(dir)) {
            s.await("up rollback t:1h r:#global", "Rollback complete");
            assertTrue(has(s.await("up undo", "Undo complete"), "Containers: 1 transactions"));
            assertEquals("world 3 64 3: (empty)", one(s, "chest world 3 64 3"));
            assertEquals("Steve: diamond x5", one(s, "inv Steve"));
            assertTrue(has(s.run("up undo"), "No pending actions to undo."));
            // undone rows count as not rolled back: a restore has nothing to hand out twice
            assertTrue(has(s.await("up restore t:1h r:#global", "Nothing"), "Nothing to restore"));
            s.await("up rollback t:1h r:#global", "Rollback complete");
            assertEquals("world 3 64 3: diamond x5", one(s, "chest world 3 64 3"));
        }
    }

    @Test
    void purgeKeepsADayAndOptimizeRunsAlone() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            long old = System.currentTimeMillis() - 3 * 86_400_000L;
            s.plugin().db().log(new LogEntry(old, "chat", "Steve", null, "chat", "old", "world", 0, 64, 0, null, null, 1, null));
            s.plugin().db().log(LogEntry.of("chat", "Steve", null, "chat", "new", "world", 0, 64, 0));
            assertTrue(has(s.run("up purge t:23h"), "Purge must keep at least 24 hours"));
            assertTrue(has(s.run("up purge"), "Usage: /up purge"));
            assertTrue(has(s.await("up purge t:2d", "Purge complete"), "Removed 1 rows."));
            assertTrue(has(s.await("up stats", "Rows:"), "Rows: 1"));
            List<String> opt = s.await("up purge #optimize", "optimized");
            assertTrue(has(opt, "Database optimized.") && !has(opt, "Purge complete"), opt.toString());
        }
    }

    @Test
    void blockExtrasBringBackChestContentsAndSignText() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("setblock world 5 64 5 minecraft:chest[facing=north]", "setblock world 6 64 5 minecraft:oak_sign");
            World w = s.host.server.getWorld("world");
            ((Container) w.getBlockAt(5, 64, 5).getState()).getInventory().addItem(new ItemStack(Material.IRON_INGOT, 7));
            Sign sign = (Sign) w.getBlockAt(6, 64, 5).getState();
            sign.getSide(Side.FRONT).line(0, Component.text("Hello"));
            sign.update(true, false);
            for (int x = 5; x <= 6; x++) {
                String data = w.getBlockAt(x, 64, 5).getBlockData().getAsString();
                s.plugin().db().log(LogEntry.of("block", "Steve", null, "broke", data, "world", x, 64, 5)
                        .withOld(data, BlockExtras.capture(w.getBlockAt(x, 64, 5).getState())));
                s.run("setblock world " + x + " 64 5 minecraft:air");
            }
            s.await("up rollback t:1h r:#world", "Rollback complete");
            assertEquals("world 5 64 5: iron_ingot x7", one(s, "chest world 5 64 5"));
            assertEquals("world 6 64 5: front \"Hello\" \"\" \"\" \"\", back \"\" \"\" \"\" \"\"", one(s, "signtext world 6 64 5"));
            s.await("up restore t:1h r:#world", "Restore complete");
            assertEquals("world 5 64 5: minecraft:air", one(s, "block world 5 64 5"));
        }
    }

    @Test
    void lootedChestGetsItemsBackAndTheLooterLosesThem() throws Exception {
        try (TestServer s = steveLooted(dir)) {
            List<String> done = s.await("as Steve up rollback t:1h", "Rollback complete");
            assertTrue(has(done, "Inventories: 1 changes"), done.toString());
            assertEquals("world 3 64 3: diamond x5", one(s, "chest world 3 64 3"));
            assertEquals("Steve: (empty)", one(s, "inv Steve"));
            s.await("up restore t:1h r:#global", "Restore complete");
            assertEquals("world 3 64 3: (empty)", one(s, "chest world 3 64 3"));
            assertEquals("Steve: diamond x5", one(s, "inv Steve"));
        }
    }

    @Test
    void killedAnimalComesBackAndSpawnedOneGoes() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            World w = s.host.server.getWorld("world");
            for (EntityType t : List.of(EntityType.COW, EntityType.PIG)) {
                Entity e = w.spawnEntity(new Location(w, 8.5, 64, 8.5), t);
                boolean cow = t == EntityType.COW;
                s.plugin().db().log(LogEntry.of(cow ? "kill" : "spawn", cow ? "Steve" : "#spawner", null, cow ? "kill" : "spawn",
                                e.getName(), "world", 8, 64, 8)
                        .withOld(null, EntitySerializer.serialize(e)).withAmount(1, e.getUniqueId().toString()));
                if (cow) e.remove();
            }
            assertEquals("world 8 64 8 2: pig at 8.5 64.0 8.5", one(s, "entities world 8 64 8 2"));
            s.await("up rollback t:1h r:#world a:kill,spawn", "Rollback complete");
            assertEquals("world 8 64 8 2: cow at 8.5 64.0 8.5", one(s, "entities world 8 64 8 2"));
            s.await("up undo", "Undo complete");
            assertEquals("world 8 64 8 2: pig at 8.5 64.0 8.5", one(s, "entities world 8 64 8 2"));
        }
    }

    @Test
    void itemFramesComeBackWithTheirItemAndGo() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            World w = s.host.server.getWorld("world");
            ItemFrame broken = w.spawn(new Location(w, 9, 65, 9), ItemFrame.class, f -> f.setFacingDirection(BlockFace.NORTH, true));
            broken.setItem(new ItemStack(Material.DIAMOND_SWORD));
            s.plugin().db().log(LogEntry.of("block", "Steve", null, "broke", FrameState.encode(broken), "world", 9, 65, 9)
                    .withOld(FrameState.encode(broken), null));
            broken.remove();
            ItemFrame placed = w.spawn(new Location(w, 9, 65, 12), ItemFrame.class, f -> f.setFacingDirection(BlockFace.EAST, true));
            s.plugin().db().log(LogEntry.of("block", "Steve", null, "placed", FrameState.encode(placed), "world", 9, 65, 12));
            assertTrue(has(s.await("up rollback t:1h r:#world", "Rollback complete"), "Blocks: 2 changed"));
            assertEquals("world 9 65 9 0.5: item_frame at 9.0 65.0 9.0 facing north holding diamond_sword",
                    one(s, "entities world 9 65 9 0.5"));
            assertEquals("world 9 65 12 0.5: (none)", one(s, "entities world 9 65 12 0.5"));
        }
    }
}
