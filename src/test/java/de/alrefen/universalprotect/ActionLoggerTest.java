/*
 * Drives a TestServer through scripted commands and reads back the rows the logger wrote, checking
 * for each log.* setting group what gets recorded and that turning the group off stops further
 * rows. Each test opens its own server on a fresh temporary folder and closes it with
 * try-with-resources. Reads go through full, which flushes and then selects by action name, and
 * rows, which flattens each row into one comparable string. The world helper rewrites world.yml
 * and reloads between the two halves of a test. The last two tests cover the blacklist file, which
 * a timer reloads, and ore alerts with a cooldown per player.
 */
package de.alrefen.universalprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Set;

import de.alrefen.universalprotect.api.UniversalProtectAPI;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What ActionLogger writes per log.* toggle group, the toggles, blacklist, flushContainer and ore alerts. */
class ActionLoggerTest {
    /**
     * JUnit gives every test method a new empty directory, so no rows or settings carry over from
     * one test to the next.
     */
    @TempDir
    Path dir;

    /**
     * Flushes first, so entries that are still queued are in the table before the select. Set.of
     * throws on a duplicate name, so each action may be given only once per call.
     */
    static List<LogRow> full(TestServer s, String... actions) throws Exception {
        s.flush();
        Query q = new Query();
        q.actions = Set.of(actions);
        DatabaseManager db = s.plugin().db();
        return db.call(() -> db.selectRows(q, true, 0, 0, null, null));
    }

    /** The rows of these actions, oldest first, as "player action data world x y z". */
    static List<String> rows(TestServer s, String... actions) throws Exception {
        // A null column prints as "null", which is why session rows read "join null" in the chat
        // test.
        return full(s, actions).stream().map(r -> r.player() + " " + r.action() + " " + r.data() + " "
                + r.world() + " " + r.x() + " " + r.y() + " " + r.z()).toList();
    }

    /** Writes these log.* settings ("block: false") to world.yml and reloads. */
    static void world(TestServer s, String... settings) throws Exception {
        // Overwrites the whole file on every call, so settings from an earlier call are dropped.
        // For example, world(s, "block: false") writes "log:\n  block: false\n", and the reload
        // makes the toggle take effect.
        Files.writeString(s.dataFolder.toPath().resolve("world.yml"), "log:\n  " + String.join("\n  ", settings) + "\n");
        s.run("up reload");
    }

    @Test
    void blocksPlacedAndBrokenCarryWhatARollbackNeeds() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            // The setblock of the chest has no player, so only the stairs placement and the chest
            // break show up among the placed and broke rows. The diamonds are put in first so that
            // the broken chest has contents to record.
            s.run("join Steve", "place Steve 1 64 1 minecraft:oak_stairs[facing=east]", "setblock world 2 64 2 minecraft:chest",
                    "give Steve diamond 5", "open Steve 2 64 2", "put Steve diamond 5", "close Steve", "break Steve 2 64 2");
            assertEquals(List.of("Steve placed minecraft:oak_stairs[facing=east] world 1 64 1",
                    "Steve broke minecraft:chest world 2 64 2"), rows(s, "placed", "broke"));
            List<LogRow> r = full(s, "placed", "broke");
            // Rows come oldest first, so index 0 is the stairs placement, whose uuid is Steve's
            // and whose previous block was air.
            assertEquals(s.console.player("Steve").getUniqueId().toString(), r.get(0).uuid());
            assertEquals("minecraft:air", r.get(0).oldData());
            assertEquals("minecraft:chest", r.get(1).oldData());
            // A broken container keeps its inventory in oldExtra under an "inv:" prefix, alongside
            // the block itself in oldData.
            assertTrue(r.get(1).oldExtra().startsWith("inv:"));
            // With block logging off, the place and break at 3 64 3 add nothing and the count
            // stays at 2.
            world(s, "block: false");
            s.run("place Steve 3 64 3 minecraft:stone", "break Steve 3 64 3");
            assertEquals(2, full(s, "placed", "broke").size());
        }
    }

    @Test
    void explosionsFireAndDecayBreakBlocksInTheNameOfTheirCause() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            // Breaks without a player are named after their cause with a '#' prefix: #creeper for
            // the creeper explosion, #block_explosion for the TNT block, #fire and #decay.
            s.run("setblock world 10 64 10 minecraft:stone", "setblock world 20 64 20 minecraft:tnt",
                    "setblock world 30 64 30 minecraft:oak_planks", "setblock world 40 64 40 minecraft:oak_leaves",
                    "explode creeper 10 64 10 1", "explode block 20 64 20 0", "burn 30 64 30", "decay 40 64 40");
            assertEquals(List.of("#creeper broke minecraft:stone world 10 64 10", "#block_explosion broke minecraft:tnt world 20 64 20",
                    "#fire broke minecraft:oak_planks world 30 64 30", "#decay broke minecraft:oak_leaves world 40 64 40"), rows(s, "broke"));
            // block-changes: false stops the later TNT explosion from adding a row, so only the
            // four earlier rows remain.
            world(s, "block-changes: false");
            s.run("setblock world 10 64 10 minecraft:stone", "explode tnt 10 64 10 1");
            assertEquals(4, full(s, "broke").size());
        }
    }

    @Test
    void itemFramesArePlacedChangedAndBroken() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            // The frame is placed, filled with a diamond, rotated, emptied and finally broken by a
            // non-player cause.
            s.run("join Steve", "give Steve item_frame 1", "give Steve diamond 1", "frame place Steve 3 65 3 north",
                    "frame put Steve 3 65 3 diamond", "frame rotate Steve 3 65 3", "frame take Steve 3 65 3", "frame break #explosion 3 65 3");
            List<LogRow> r = full(s, "placed", "broke", "frame");
            assertEquals(List.of("Steve placed world 3 65 3", "Steve frame world 3 65 3", "Steve frame world 3 65 3",
                    "Steve frame world 3 65 3", "#explosion broke world 3 65 3"),
                    r.stream().map(x -> x.player() + " " + x.action() + " " + x.world() + " " + x.x() + " " + x.y() + " " + x.z()).toList());
            assertEquals("frame:item_frame:NORTH:NONE:1:-:-", r.get(0).data());
            // A placement has no previous frame state.
            assertNull(r.get(0).oldData());
            // a change holds the state after it and the state before it
            assertEquals("item_frame (diamond)", FrameState.describe(r.get(1).data()));
            // Each change stores its resulting state as data and the state before it as oldData,
            // so the put's oldData equals the placement's data.
            assertEquals(r.get(0).data(), r.get(1).oldData());
            assertEquals("CLOCKWISE_45", FrameState.parse(r.get(2).data()).rotation());
            assertEquals("item_frame (empty)", FrameState.describe(r.get(3).data()));
            // The explosion break at index 4 stores the empty frame left by the take at index 3,
            // as both data and oldData.
            assertEquals(r.get(3).data(), r.get(4).data());
            assertEquals(r.get(4).data(), r.get(4).oldData());
            world(s, "frames: false");
            s.run("frame place Steve 4 65 4 north", "frame break Steve 4 65 4");
            // With frames off, the second frame's place and break leave the count at 5.
            assertEquals(5, full(s, "placed", "broke", "frame").size());
        }
    }

    @Test
    void containerChangesAreLoggedForTheContainerThePlayerAndTheEnderChest() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            // Steve puts 6 diamonds in and takes 2 out in a single opening of the chest, then puts
            // 1 into the ender chest.
            s.run("setblock world 2 64 2 minecraft:chest", "setblock world 4 64 4 minecraft:ender_chest", "join Steve",
                    "give Steve diamond 10", "open Steve 2 64 2", "put Steve diamond 6", "take Steve diamond 2", "close Steve",
                    "open Steve 4 64 4", "put Steve diamond 1", "close Steve");
            // The single opening comes out as one net change of 4: a put row for the chest and a
            // matching inv_remove row for Steve, both at the chest, with no take or inv_add rows.
            assertEquals(List.of("Steve put diamond x4 world 2 64 2", "Steve inv_remove diamond x4 world 2 64 2"),
                    rows(s, "put", "take", "inv_add", "inv_remove"));
            // The ender chest row sits at 0 64 0 rather than at the ender chest block at 4 64 4.
            assertEquals(List.of("Steve ender_add diamond x1 world 0 64 0"), rows(s, "ender_add", "ender_remove"));
            LogRow put = full(s, "put").get(0);
            assertEquals(4, put.amount());
            // oldExtra holds the item encoded with an amount of one (new ItemStack(DIAMOND) has
            // amount 1), while the count of 4 sits in its own amount column.
            assertEquals(ItemSerializer.encodeProto(new ItemStack(Material.DIAMOND)), put.oldExtra());
            world(s, "container: false", "inventory: false", "ender: false");
            s.run("open Steve 2 64 2", "put Steve diamond 1", "close Steve", "open Steve 4 64 4", "take Steve diamond 1", "close Steve");
            // With all three groups off, the second round adds nothing to the three earlier rows.
            assertEquals(3, full(s, "put", "take", "inv_add", "inv_remove", "ender_add", "ender_remove").size());
        }
    }

    @Test
    void flushContainerLogsWhatChangesUntilTheEndOfTheTick() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("setblock world 2 64 2 minecraft:chest", "join Steve");
            UniversalProtectAPI api = s.host.server.getServicesManager().load(UniversalProtectAPI.class);
            Location chest = new Location(s.console.world("world"), 2, 64, 2);
            Inventory inv = ((Container) chest.getBlock().getState()).getInventory();
            // Both registrations and the addItem run inside one task on the server's scheduler. ok
            // is true only if both registrations were accepted.
            assertTrue(s.host.server.getScheduler().sync(() -> {
                boolean ok = api.logContainerTransaction("Steve", chest) && api.logContainerTransaction("#hopper", chest);
                inv.addItem(new ItemStack(Material.GOLD_INGOT, 3));
                return ok;
            }));
            // Each registration gets its own put row for the 3 gold ingots added after it.
            assertEquals(List.of("Steve put gold_ingot x3 world 2 64 2", "#hopper put gold_ingot x3 world 2 64 2"), rows(s, "put"));
            List<LogRow> r = full(s, "put");
            assertEquals(s.console.player("Steve").getUniqueId().toString(), r.get(0).uuid());
            // "#hopper" is not a player, so its row carries no uuid.
            assertNull(r.get(1).uuid());
            assertEquals(ItemSerializer.encodeProto(new ItemStack(Material.GOLD_INGOT)), r.get(0).oldExtra());
            // A null user, a spot where nothing was placed, and a disabled container toggle each
            // make the call return false.
            assertFalse(api.logContainerTransaction(null, chest));
            assertFalse(api.logContainerTransaction("Steve", new Location(chest.getWorld(), 9, 9, 9)));
            world(s, "container: false");
            assertFalse(api.logContainerTransaction("Steve", chest));
        }
    }

    @Test
    void itemsLeavingAndEnteringThePlayerAreLogged() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            // "pickup" is queried from the start even though the first round logs no pickup, so
            // the final count of 8 can cover it.
            String[] items = {"shoot", "throw", "drop", "create", "tool_break", "buy", "sell", "pickup"};
            s.run("join Steve", "give Steve bow 1", "give Steve arrow 3", "give Steve snowball 2", "give Steve diamond 5",
                    "shoot Steve", "throw Steve snowball", "drop Steve diamond 2", "craft Steve oak_planks 4", "toolbreak Steve",
                    "trade Steve emerald 1 diamond 2", "pickup Steve");
            // Crafting 4 planks is a create row of x4. The trade of emerald 1 for diamond 2 yields
            // a buy row for the emerald and a sell row for the diamonds.
            assertEquals(List.of("Steve shoot arrow x1 world 0 64 0", "Steve throw snowball x1 world 0 64 0",
                    "Steve drop diamond x2 world 0 64 0", "Steve create oak_planks x4 world 0 64 0",
                    "Steve tool_break bow x1 world 0 64 0", "Steve buy emerald x1 world 0 64 0",
                    "Steve sell diamond x2 world 0 64 0"), rows(s, items));
            assertEquals(2, full(s, "drop").get(0).amount());
            // pickups are off in config.yml by default; world.yml turns them on here and items off
            world(s, "pickup: true", "items: false", "trades: false");
            // With items and trades off, the drop and the trade add nothing; only the pickup is
            // new.
            s.run("drop Steve diamond 1", "pickup Steve", "trade Steve emerald 1 diamond 1");
            assertEquals(List.of("Steve pickup diamond x1 world 0 64 0"), rows(s, "pickup"));
            // The 7 first-round rows plus the one pickup make 8.
            assertEquals(8, full(s, items).size());
        }
    }

    @Test
    void rightClicksOnInteractableBlocksAndSignTextAreLogged() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            // Only the right click on the lever should count: the left click and the click on
            // plain stone are not interactions.
            s.run("join Steve", "setblock world 6 64 6 minecraft:lever", "setblock world 7 64 7 minecraft:stone",
                    "setblock world 8 64 8 minecraft:oak_sign", "click Steve right 6 64 6 up", "click Steve left 6 64 6 up",
                    "click Steve right 7 64 7 up", "sign Steve 8 64 8 Hello||World");
            // the inspector takes the click: not an interaction
            s.run("op Steve", "as Steve up inspect", "click Steve right 6 64 6 up", "as Steve up inspect");
            // The sign text "Hello||World" is stored with its lines joined as "Hello | World".
            assertEquals(List.of("Steve use lever world 6 64 6", "Steve sign Hello | World world 8 64 8"), rows(s, "use", "sign"));
            world(s, "interact: false", "signs: false");
            s.run("click Steve right 6 64 6 up", "sign Steve 8 64 8 Bye");
            // With interact and signs off, the new click and sign text leave the count at 2.
            assertEquals(2, full(s, "use", "sign").size());
        }
    }

    @Test
    void killsDeathsAndSpawnsNameTheirCauseAndKeepWhatARollbackNeeds() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            // The cow's natural spawn yields no spawn row, unlike the zombie's spawner egg.
            s.run("join Steve", "join Alex", "spawn zombie spawner_egg 8 64 8", "spawn cow natural 9 64 9",
                    "kill Steve zombie 8 64 8", "kill #fall cow 9 64 9", "die Steve Alex", "die Alex zombie");
            // A player victim is written as "player:" plus the name and is credited to the killer,
            // here Alex for Steve and #zombie for Alex.
            assertEquals(List.of("#spawner_egg spawn zombie world 8 64 8", "Steve kill zombie world 8 64 8",
                    "#fall kill cow world 9 64 9", "Alex kill player:Steve world 0 64 0",
                    "#zombie kill player:Alex world 0 64 0"), rows(s, "spawn", "kill"));
            // Each death row names the victim as the user and the killer as its data.
            assertEquals(List.of("Steve death Alex world 0 64 0", "Alex death #zombie world 0 64 0"), rows(s, "death"));
            List<LogRow> r = full(s, "spawn", "kill");
            // The zombie's kill row carries the same meta as its spawn row.
            assertEquals(r.get(0).meta(), r.get(1).meta());
            // An entity kill keeps the entity under an "nbt:" prefix, but index 3, the kill of
            // player Steve, keeps nothing.
            assertTrue(r.get(1).oldExtra().startsWith("nbt:"));
            assertNull(r.get(3).oldExtra());
            world(s, "kills: false", "deaths: false", "spawns: false");
            s.run("spawn pig spawner 8 64 8", "kill Steve pig 8 64 8", "die Steve fall");
            // The 5 spawn and kill rows plus the 2 deaths make 7; the pig's spawn, its kill and
            // Steve's fall death add none.
            assertEquals(7, full(s, "spawn", "kill", "death").size());
        }
    }

    @Test
    void chatCommandsAndSessionsAreLoggedAndEveryJoinRecordsTheName() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            // The command row records the typed command with its leading slash.
            s.run("join Steve", "chat Steve hello world", "as Steve up status", "quit Steve");
            assertEquals(List.of("Steve join null world 0 64 0", "Steve chat hello world world 0 64 0",
                    "Steve command /up status world 0 64 0", "Steve quit null world 0 64 0"), rows(s, "join", "chat", "command", "quit"));
            // A join also records the name for the uuid, so currentName maps Steve's uuid back to
            // "Steve".
            assertEquals("Steve", s.plugin().db().currentName(full(s, "join").get(0).uuid()));
            world(s, "sessions: false", "chat: false", "commands: false");
            s.run("join Alex", "chat Alex hi", "as Alex up status", "quit Alex");
            assertEquals(4, full(s, "join", "chat", "command", "quit").size());
            // Even with sessions off, Alex's join still records his name. His uuid is rebuilt the
            // way offline-mode servers derive it, from the UTF-8 bytes of "OfflinePlayer:Alex".
            assertEquals("Alex", s.plugin().db().currentName(
                    java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString()));
        }
    }

    @Test
    void blacklistedUsersCommandsAndIdsLeaveNoRows() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Steve", "join Alex");
            // picked up by the 10-second reload timer, without a restart
            Files.writeString(s.dataFolder.toPath().resolve("blacklist.txt"), "Steve\n/login\nminecraft:stone\n", StandardOpenOption.APPEND);
            // This probe entry is a chat by Steve, which the blacklist should block once it has
            // reread the file.
            LogEntry probe = LogEntry.of("chat", "Steve", null, "chat", "hi", "world", 0, 0, 0);
            // Polls every 100 ms for up to 15 s until the probe is blocked, so the new lines are
            // in force before any action runs.
            for (long end = System.currentTimeMillis() + 15_000; !s.plugin().blacklist().isBlocked(probe)
                    && System.currentTimeMillis() < end; ) Thread.sleep(100);
            // Steve is blocked by name, Alex's /login by the command entry, and the stone
            // placement by its block id; the dirt placement and /up status pass.
            s.run("chat Steve hi", "chat Alex hi", "as Alex login secret", "as Alex up status",
                    "place Alex 1 64 1 minecraft:stone", "place Alex 2 64 2 minecraft:dirt");
            assertEquals(List.of("Alex chat hi world 0 64 0", "Alex command /up status world 0 64 0",
                    "Alex placed minecraft:dirt world 2 64 2"), rows(s, "chat", "command", "placed"));
        }
    }

    @Test
    void oreAlertsGoToStaffWithAlertsOnAtMostOncePerCooldownAndPlayer() throws Exception {
        // The extra config sets the cooldown to 1 s, so the test only needs a short wait.
        try (TestServer s = new TestServer(dir, "alerts:\n  cooldown-seconds: 1\n")) {
            s.run("join Admin", "op Admin", "as Admin up alerts", "join Steve", "join Alex", "setblock world 5 10 0 minecraft:stone");
            // Diamond ore goes at x = 1 to 4 and stone at x = 5, all at y = 10.
            for (int x = 1; x <= 4; x++) s.run("setblock world " + x + " 10 0 minecraft:diamond_ore");
            // Steve's first ore alerts; his second ore falls inside the cooldown and the stone
            // never alerts. Alex has his own cooldown, so his ore alerts too.
            assertEquals(List.of("[Admin] UniversalProtect » Steve found diamond ore at world 1 10 0",
                    "[Admin] UniversalProtect » Alex found diamond ore at world 3 10 0"),
                    s.run("break Steve 1 10 0", "break Steve 2 10 0", "break Steve 5 10 0", "break Alex 3 10 0"));
            // Waits just past the 1 s cooldown, so Steve's next ore alerts again.
            Thread.sleep(1100);
            assertEquals(List.of("[Admin] UniversalProtect » Steve found diamond ore at world 4 10 0"), s.run("break Steve 4 10 0"));
        }
    }
}
