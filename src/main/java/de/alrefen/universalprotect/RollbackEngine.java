/*
 * Turns matching log rows into a plan of block, container, entity and inventory operations and
 * runs it on the server thread a few milliseconds per tick. start flushes pending log writes and
 * builds the plan on the database executor, then hands it to the main thread either as a dry run
 * (preview) or as a real run. A dry run only fills counters and sends fake blocks to the player;
 * the plan waits in the per-sender pending map until apply, cancel or a timeout. A real run
 * records, before each change, the operation that would reverse it; that inverse plan is kept per
 * sender for undo, which replays it and resets the rows' rolled-back flag.
 */
package de.alrefen.universalprotect;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/** Rollback, restore, dry-run previews, undo and time-sliced execution. */
public final class RollbackEngine {
    /**
     * Target state for a block with no recorded old data, or for a restored "broke" row; stepFrame
     * also uses it as the encoded state of a frame that is absent.
     */
    private static final String AIR = "minecraft:air";
    private final UniversalProtect plugin;
    private final DatabaseManager db;

    /**
     * Sealed, so the pattern switch in step needs no default; a new Op kind must be added to
     * permits and get its own case there.
     */
    private sealed interface Op permits BlockOp, ContainerOp, EntityOp, InvOp {}

    /** Block op: set pos to data, plus optional block extras. Frames resolve by facing. */
    private record BlockOp(String world, int x, int y, int z, String data, String extra, String facing) implements Op {
        /**
         * A recorded facing alone makes this a frame op, so rolling back a frame placement (target
         * AIR, facing set) goes through stepFrame and removes the frame entity instead of setting
         * the block to air.
         */
        boolean frame() {
            return FrameState.isFrame(data) || facing != null;
        }
    }

    /**
     * item is the serialized item string taken from the row's oldExtra; add picks the direction:
     * true puts items in, false takes them out.
     */
    private record ContainerOp(String world, int x, int y, int z, String item, int amount, boolean add) implements Op {}
    /** Entity: spawn serialized entity at pos, or (if !spawn) kill entity by uuid near pos. */
    private record EntityOp(String world, int x, int y, int z, boolean spawn, String type, String data, String uuid) implements Op {}
    /**
     * uuid is the player's id as a string; the name is only carried over into the inverse op.
     */
    private record InvOp(String uuid, String player, String item, int amount, boolean add) implements Op {}

    /** Block position key within one world; the facing tells item frames in one block apart (null for blocks). */
    private record Pos(int x, int y, int z, String facing) {}

    /**
     * Blocks are grouped by world and then by Pos, both in first-seen order, so a later row for
     * the same position replaces the earlier op. Containers, entities and inventories are plain
     * lists that keep every row. rows and the per-kind counters count log rows that produced an
     * op, so blockRows can exceed the number of block ops after that replacement.
     */
    private static final class Plan {
        final boolean restore;
        final Query query;
        final Map<String, Map<Pos, BlockOp>> blocks = new LinkedHashMap<>();
        final List<ContainerOp> containers = new ArrayList<>();
        final List<EntityOp> entities = new ArrayList<>();
        final List<InvOp> inventories = new ArrayList<>();
        final List<Long> rowIds = new ArrayList<>();
        int rows;
        int blockRows;
        int containerRows;
        int entityRows;
        int inventoryRows;

        Plan(boolean restore, Query query) {
            this.restore = restore;
            this.query = query;
        }

        /**
         * Counts operations after de-duplication, not log rows.
         */
        int size() {
            int n = containers.size() + entities.size() + inventories.size();
            for (Map<Pos, BlockOp> m : blocks.values()) n += m.size();
            return n;
        }

        /**
         * Blocks run first, then containers, entities and inventories, so a container that a block
         * op puts back already exists when its item changes run.
         */
        List<Op> flatten() {
            List<Op> all = new ArrayList<>(size());
            for (Map<Pos, BlockOp> m : blocks.values()) all.addAll(m.values());
            all.addAll(containers);
            all.addAll(entities);
            all.addAll(inventories);
            return all;
        }
    }

    /** Report counters. */
    private static final class Stats {
        int blockTotal, blockChanged, blockUnchanged, blockFailed, frames;
        int worldMissing;
        final Map<String, Integer> transitions = new HashMap<>();
        final Map<String, Integer> perWorld = new TreeMap<>();
        /**
         * Both stay null until the first changed block; printPreview prints the area only when min
         * is set.
         */
        int[] min, max; // x,y,z bounds of actual changes

        /**
         * Widens the box one axis at a time: after (5,64,-3) and then (2,70,1) the box is min
         * (2,64,-3), max (5,70,1).
         */
        void bounds(int x, int y, int z) {
            if (min == null) {
                min = new int[]{x, y, z};
                max = new int[]{x, y, z};
            } else {
                min[0] = Math.min(min[0], x);
                min[1] = Math.min(min[1], y);
                min[2] = Math.min(min[2], z);
                max[0] = Math.max(max[0], x);
                max[1] = Math.max(max[1], y);
                max[2] = Math.max(max[2], z);
            }
        }

        /**
         * Keyed by the lowercase material of the first expanded stack; the counts are requested
         * amounts, not what actually moved.
         */
        final Map<String, int[]> containerItems = new TreeMap<>(); // item -> {add, take}
        final Set<String> containerSpots = new HashSet<>();
        int containerDone, containerSkipped;
        final Map<String, int[]> entityTypes = new TreeMap<>(); // type -> {spawn, kill}
        int entitySkipped;
        final Map<String, int[]> invPlayers = new TreeMap<>(); // player -> {add, take}
        int invDone, invOffline;
        /**
         * Filled only in dry runs and capped at previewMaxBlocks; the other counters keep counting
         * past that cap.
         */
        final List<Object[]> previewBlocks = new ArrayList<>(); // {world, x,y,z, BlockData}
        long millis;
    }

    /**
     * shown holds {world, x, y, z} of each block faked on the client, so it can be sent back to
     * the real block; expiry is the timeout task, which must be cancelled whenever the entry is
     * removed.
     */
    private record Pending(Plan plan, List<Object[]> shown, BukkitTask expiry) {
    }

    /** Undo state: the inverse plan plus the log rows whose rolled-back flag gets reset. */
    private record UndoState(Plan inverse, List<Long> flagIds, boolean flagValue) {
    }

    /** Called once all ops of a plan have been stepped. */
    private interface Done {
        void finish(Stats st, Plan inverse);
    }

    /**
     * Holds at most one preview per sender key; a new dry run replaces and reverts the previous
     * one.
     */
    private final Map<UUID, Pending> pending = new HashMap<>();
    /**
     * One undo slot per actor; each real run that changes something overwrites it, and undo
     * removes it, so an inverse can be replayed only once.
     */
    private final Map<UUID, UndoState> undo = new HashMap<>(); // per actor

    // ===== entry points =================================================================

    public RollbackEngine(UniversalProtect plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    public void start(CommandSender sender, Query q, boolean restore) {
        db.submit(() -> {
            try {
                // Writes buffered rows first so the query also sees the most recent actions.
                db.flushNow();
                Plan plan = buildPlan(q, restore);
                if (plan.rows == 0 || plan.size() == 0) {
                    Msg.err(sender, "Nothing to " + (restore ? "restore" : "roll back") + ": no matching log entries.");
                    return;
                }
                boolean preview = q.hasTag("preview");
                // World changes and client block packets are made on the main thread, so execution
                // moves off the database executor here.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (preview) runDry(sender, plan);
                    else runReal(sender, plan, restore ? "Restore" : "Rollback", true);
                });
            } catch (Exception e) {
                plugin.getLogger().warning("Rollback/Restore failed: " + e.getMessage());
                e.printStackTrace();
                Msg.err(sender, "Action failed, see console.");
            }
        });
    }

    public void apply(CommandSender sender) {
        // Removing the entry first makes a second apply fail with the error message. The fake
        // client blocks are reverted before the real run changes the world.
        Pending p = pending.remove(DatabaseManager.keyOf(sender));
        if (p == null) {
            Msg.err(sender, "No pending preview. Use /up rollback ... #preview first.");
            return;
        }
        p.expiry().cancel();
        revertPreview(sender, p.shown());
        runReal(sender, p.plan(), p.plan().restore ? "Restore" : "Rollback", true);
    }

    public void cancel(CommandSender sender) {
        Pending p = pending.remove(DatabaseManager.keyOf(sender));
        if (p == null) {
            Msg.err(sender, "No pending preview.");
            return;
        }
        p.expiry().cancel();
        revertPreview(sender, p.shown());
        Msg.ok(sender, "Preview cancelled.");
    }

    public void undo(CommandSender sender) {
        UndoState u = undo.remove(DatabaseManager.keyOf(sender));
        // The slot is already removed at this point, so an empty inverse is discarded as well.
        if (u == null || u.inverse().size() == 0) {
            Msg.err(sender, "No pending actions to undo.");
            return;
        }
        runUndo(sender, u);
    }

    // ===== plan building ================================================================

    private Plan buildPlan(Query q, boolean restore) throws SQLException {
        // Only rollbackable actions are considered.
        Set<String> acts = new LinkedHashSet<>();
        // With no action filter, every rollbackable action is used; an explicit list is narrowed
        // to rollbackable ones, and if none remain an empty plan (rows 0) comes back and start
        // reports nothing to do.
        if (q.actions == null) acts.addAll(Actions.ROLLBACKABLE);
        else for (String a : q.actions) if (Actions.ROLLBACKABLE.contains(a)) acts.add(a);
        Plan plan = new Plan(restore, q);
        if (acts.isEmpty()) return plan;

        // Works on a copy so the caller's query keeps its own action set; the plan keeps the
        // original query for the report's scope and tags. Block rows are always selected, because
        // setting a block to a fixed state can be repeated, whereas item and entity rows are
        // relative changes. Those are taken only when their rolled-back flag is 0 for a rollback
        // or 1 for a restore, so they are never applied twice.
        Query rq = q.copy();
        rq.actions = acts;
        // placed/broke rows are always selected; other rows only if their rolled-back flag matches
        List<LogRow> rows = db.selectRows(rq, restore, 0L, 0L, "(action IN ('placed','broke') OR rolled_back = ?)",
                List.of(restore ? 1 : 0));
        for (LogRow r : rows) {
            boolean used = false;
            switch (r.action()) {
                case "placed", "broke" -> {
                    String extra = null;
                    String target;
                    // Restore goes to the logged new state (broke becomes air, placed becomes the
                    // placed data); rollback goes to the old state, with old extras, or to air
                    // when none was logged. Example: rolling back "placed stone" on a row without
                    // old data sets air.
                    if (restore) {
                        target = "broke".equals(r.action()) ? AIR : r.data();
                    } else {
                        target = r.oldData() != null ? r.oldData() : AIR;
                        extra = r.oldExtra();
                    }
                    // Only a restore of a placed row without data gets here; the row produces no
                    // op and is not flagged.
                    if (target == null) break; // no_data row cannot be inverted
                    // The facing comes from the new data, else the old data; ordinary blocks get
                    // null, so two frames on different faces of one block keep separate Pos keys
                    // while other rows on one block collapse to one.
                    String facing = FrameState.facingOf(r.data());
                    if (facing == null) facing = FrameState.facingOf(r.oldData());
                    BlockOp op = new BlockOp(r.world(), r.x(), r.y(), r.z(), target, extra, facing);
                    // Keyed by position (and a frame's facing) so a later row for the same block
                    // replaces an earlier one; only the last matching row per key decides the target.
                    plan.blocks.computeIfAbsent(r.world(), k -> new LinkedHashMap<>()).put(new Pos(r.x(), r.y(), r.z(), facing), op);
                    plan.blockRows++;
                    used = true;
                }
                case "put", "take" -> {
                    // Without the serialized item there is nothing to move; the row is skipped and
                    // left unflagged.
                    if (r.oldExtra() == null) break;
                    // rollback(put removes, take adds); restore(put adds, take removes)
                    boolean put = "put".equals(r.action());
                    // restore == put gives: rollback of put takes items out, rollback of take puts
                    // them back, and restore reverses both. The amount is raised to at least 1.
                    plan.containers.add(new ContainerOp(r.world(), r.x(), r.y(), r.z(), r.oldExtra(),
                            Math.max(1, r.amount()), restore == put));
                    plan.containerRows++;
                    used = true;
                }
                case "inv_add", "inv_remove" -> {
                    if (r.oldExtra() == null || r.uuid() == null) break;
                    boolean add = "inv_add".equals(r.action());
                    // Same direction rule as containers: rollback of inv_add removes, rollback of
                    // inv_remove adds back, restore reverses both.
                    plan.inventories.add(new InvOp(r.uuid(), r.player(), r.oldExtra(),
                            Math.max(1, r.amount()), restore == add));
                    plan.inventoryRows++;
                    used = true;
                }
                case "kill", "spawn" -> {
                    boolean kill = "kill".equals(r.action());
                    // Rollback of a kill respawns and rollback of a spawn removes; restore swaps
                    // both. Respawning needs the saved entity state in oldExtra; removal needs the
                    // entity id kept in meta.
                    boolean respawn = restore != kill; // rollback(kill re-spawn, spawn remove); restore swaps
                    if (respawn && r.oldExtra() == null) break;  // need saved state to spawn
                    if (!respawn && r.meta() == null) break;      // need UUID to remove
                    // The type is the lowercase text before the first ':' of data, or "?" when
                    // data is null; it only keys the report counters.
                    String type = r.data() == null ? "?" : r.data().split(":")[0].toLowerCase(Locale.ROOT);
                    plan.entities.add(new EntityOp(r.world(), r.x(), r.y(), r.z(), respawn, type, r.oldExtra(), r.meta()));
                    plan.entityRows++;
                    used = true;
                }
                default -> {
                }
            }
            // Only rows that produced an op are later flagged by markRolledBack and counted in the
            // report.
            if (used) {
                plan.rowIds.add(r.id());
                plan.rows++;
            }
        }
        return plan;
    }

    // ===== execution engine (time-budgeted) =============================================

    /** Apply (or dry-run) one op; non-dry ops accumulate their inverse in {@code inverse}. */
    private void step(Op op, Stats st, boolean dry, Plan inverse) {
        switch (op) {
            case BlockOp b -> stepBlock(b, st, dry, inverse);
            case ContainerOp c -> stepContainer(c, st, dry, inverse);
            case EntityOp e -> stepEntity(e, st, dry, inverse);
            case InvOp i -> stepInventory(i, st, dry, inverse);
        }
    }

    private void stepBlock(BlockOp op, Stats st, boolean dry, Plan inverse) {
        // Ops in unloaded worlds only raise worldMissing and do not appear in blockTotal.
        World w = DatabaseManager.world(op.world());
        if (w == null) {
            st.worldMissing++;
            return;
        }
        st.blockTotal++;
        try {
            if (op.frame()) {
                stepFrame(op, w, st, dry, inverse);
                return;
            }
            Block block = w.getBlockAt(op.x(), op.y(), op.z());
            BlockData cur = block.getBlockData();
            BlockData target = Bukkit.createBlockData(op.data());
            // A block counts as already correct only when its data matches and no extras are
            // pending; a rollback with old extras rewrites the block even when its data already
            // matches, so the extras are put back.
            if (cur.equals(target) && op.extra() == null) {
                st.blockUnchanged++;
                return;
            }
            st.blockChanged++;
            st.transitions.merge(Msg.cleanBlock(cur.getAsString()) + " \u2192 " + Msg.cleanBlock(op.data()), 1, Integer::sum);
            st.perWorld.merge(op.world(), 1, Integer::sum);
            st.bounds(op.x(), op.y(), op.z());
            // Dry runs store the target for the client preview up to the configured cap and stop
            // before touching the world or the inverse.
            if (dry) {
                if (st.previewBlocks.size() < plugin.settings().previewMaxBlocks())
                    st.previewBlocks.add(new Object[]{op.world(), op.x(), op.y(), op.z(), target});
                return;
            }
            // capture inverse first: pos -> current (with extras), then apply target
            inverse.blocks.computeIfAbsent(op.world(), k -> new LinkedHashMap<>())
                    .put(new Pos(op.x(), op.y(), op.z(), null), new BlockOp(op.world(), op.x(), op.y(), op.z(),
                            cur.getAsString(), BlockExtras.capture(block.getState()), null));
            // The inverse was captured just above from the state before this call; capturing after
            // the set would record the new state. Physics is off, so neighbours do not react while
            // blocks are set in plan order.
            block.setBlockData(target, false); // no physics updates
            if (op.extra() != null) BlockExtras.apply(block, op.extra());
        } catch (Exception ex) {
            st.blockFailed++;
            if (!dry) plugin.getLogger().warning("Could not apply block at " + op.x() + "," + op.y() + "," + op.z()
                    + ": " + ex.getMessage());
        }
    }

    private void stepFrame(BlockOp op, World w, Stats st, boolean dry, Plan inverse) {
        // The facing comes from the target when it is a frame, else from the op (e.g. target air);
        // current and target are then compared as encoded strings, with AIR standing for no frame.
        String wantFacing = FrameState.facingOf(op.data()) != null ? FrameState.facingOf(op.data()) : op.facing();
        ItemFrame existing = FrameState.find(w, op.x(), op.y(), op.z(), wantFacing);
        String cur = existing == null ? AIR : FrameState.encode(existing);
        if (cur.equals(op.data())) {
            st.blockUnchanged++;
            return;
        }
        st.blockChanged++;
        st.frames++;
        st.transitions.merge((FrameState.isFrame(cur) ? FrameState.describe(cur) : "air") + " \u2192 "
                + (FrameState.isFrame(op.data()) ? FrameState.describe(op.data()) : "air"), 1, Integer::sum);
        st.perWorld.merge(op.world(), 1, Integer::sum);
        st.bounds(op.x(), op.y(), op.z());
        if (dry) return;
        // The inverse is keyed by the wanted facing; its facing is that value when no frame
        // existed, otherwise the facing parsed from the captured frame.
        inverse.blocks.computeIfAbsent(op.world(), k -> new LinkedHashMap<>())
                .put(new Pos(op.x(), op.y(), op.z(), wantFacing), new BlockOp(op.world(), op.x(), op.y(), op.z(),
                        cur, null, existing == null ? wantFacing : FrameState.facingOf(cur)));
        FrameState.apply(w, op.x(), op.y(), op.z(), op.data(), wantFacing);
    }

    private void stepContainer(ContainerOp op, Stats st, boolean dry, Plan inverse) {
        World w = DatabaseManager.world(op.world());
        // A missing world yields an empty list and is counted as skipped, which also keeps w
        // non-null for the lookups below.
        List<ItemStack> stacks = w == null ? List.of() : ItemSerializer.expand(op.item(), op.amount());
        if (stacks.isEmpty()) {
            st.containerSkipped++;
            return;
        }
        Block b = w.getBlockAt(op.x(), op.y(), op.z());
        // A block that no longer holds a container (broken, or replaced by another block) is
        // skipped without touching anything.
        if (!(b.getState() instanceof Container c)) {
            st.containerSkipped++;
            return;
        }
        String mat = stacks.get(0).getType().name().toLowerCase(Locale.ROOT);
        st.containerItems.computeIfAbsent(mat, k -> new int[2])[op.add() ? 0 : 1] += op.amount();
        st.containerSpots.add(op.world() + ":" + op.x() + ":" + op.y() + ":" + op.z());
        if (dry) return;
        Inventory inv = c.getInventory();
        ItemStack[] arr = stacks.toArray(new ItemStack[0]);
        // amount tracks what actually moved. Example: adding 64 when only 54 fit drops 10 above
        // the container, and the inverse takes 54. Removing 20 when 5 are present leaves 15
        // unremoved, and the inverse adds back 5.
        int amount = op.amount();
        if (op.add()) {
            Map<Integer, ItemStack> left = inv.addItem(arr);
            for (ItemStack rest : left.values()) {
                amount -= rest.getAmount(); // dropped, so the inverse does not take it from the container
                w.dropItemNaturally(b.getLocation().add(0.5, 1, 0.5), rest);
            }
        } else {
            // Removal takes only what is present; the inverse adds back only what was taken.
            for (ItemStack rest : inv.removeItem(arr).values()) amount -= rest.getAmount();
        }
        // The inverse op moves the same amount the other way; when nothing moved (amount 0 or
        // less) none is recorded.
        st.containerDone++;
        // inverse symmetric: re-apply with opposite direction (exact, no snapshot needed)
        if (amount > 0) inverse.containers.add(new ContainerOp(op.world(), op.x(), op.y(), op.z(), op.item(), amount, !op.add()));
    }

    private void stepEntity(EntityOp op, Stats st, boolean dry, Plan inverse) {
        World w = DatabaseManager.world(op.world());
        if (w == null) {
            st.entitySkipped++;
            return;
        }
        int[] counts = st.entityTypes.computeIfAbsent(op.type(), k -> new int[2]);
        // The respawn counts before it happens, so dry runs include it; a failed real respawn
        // takes the count back.
        if (op.spawn()) {
            if (op.data() == null) { st.entitySkipped++; return; }
            counts[0]++;
            if (dry) return;
            // Offsets by 0.5 to spawn in the middle of the logged block rather than on its corner.
            Entity e = EntitySerializer.respawn(w, op.x() + 0.5, op.y(), op.z() + 0.5, op.data());
            if (e == null) { counts[0]--; st.entitySkipped++; return; }
            // A respawned entity has a new id, so the inverse removes it by that id rather than by
            // the logged one.
            inverse.entities.add(new EntityOp(op.world(), op.x(), op.y(), op.z(), false, op.type(), null, e.getUniqueId().toString()));
        } else {
            if (op.uuid() == null) { st.entitySkipped++; return; }
            try {
                // Block to chunk coordinates by shift: x = -1 gives chunk -1 and x = 17 gives
                // chunk 1.
                w.getChunkAt(op.x() >> 4, op.z() >> 4); // load target chunk or the lookup misses silently
                Entity e = Bukkit.getEntity(UUID.fromString(op.uuid()));
                // Players are never removed; the remove count rises only for entities that were
                // actually found, in dry runs too.
                if (e == null || e instanceof Player) { st.entitySkipped++; return; }
                counts[1]++;
                if (dry) return;
                // Serialized before removal so the inverse can respawn it; when serialization
                // yields null the entity is still removed but gets no inverse op.
                String ser = EntitySerializer.serialize(e);
                e.remove();
                if (ser != null) inverse.entities.add(new EntityOp(op.world(), op.x(), op.y(), op.z(), true, op.type(), ser, null));
            } catch (IllegalArgumentException badUuid) { st.entitySkipped++; }
        }
    }

    private void stepInventory(InvOp op, Stats st, boolean dry, Plan inverse) {
        Player p;
        try {
            // A malformed uuid string is handled like an offline player.
            p = Bukkit.getPlayer(UUID.fromString(op.uuid()));
        } catch (IllegalArgumentException ex) {
            p = null;
        }
        List<ItemStack> stacks = p == null ? List.of() : ItemSerializer.expand(op.item(), op.amount());
        if (stacks.isEmpty()) {
            st.invOffline++;
            return;
        }
        // Counters are keyed by the player's current name, not the logged one.
        st.invPlayers.computeIfAbsent(p.getName(), k -> new int[2])[op.add() ? 0 : 1] += op.amount();
        if (dry) return;
        ItemStack[] arr = stacks.toArray(new ItemStack[0]);
        int amount = op.amount();
        // Items that do not fit are dropped at the player's feet.
        if (op.add()) {
            Map<Integer, ItemStack> left = p.getInventory().addItem(arr);
            for (ItemStack rest : left.values())
                p.getWorld().dropItemNaturally(p.getLocation(), rest);
        } else {
            // Removal takes only what the player holds; the inverse adds back only the amount
            // actually taken.
            for (ItemStack rest : p.getInventory().removeItem(arr).values()) amount -= rest.getAmount();
        }
        st.invDone++;
        if (amount > 0) inverse.inventories.add(new InvOp(op.uuid(), op.player(), op.item(), amount, !op.add()));
    }

    // ===== drivers ======================================================================

    /** Time-sliced driver: runs steps until the per-tick budget is spent, then continues next tick. */
    private void drive(Plan plan, boolean dry, Done done) {
        // Ops are flattened once; the runnable's index field carries progress from one tick to the
        // next.
        List<Op> ops = plan.flatten();
        Stats st = new Stats();
        // The inverse plan has the opposite restore flag and the same query; dry runs build none
        // and pass null to done.
        Plan inverse = dry ? null : new Plan(!plan.restore, plan.query);
        // Milliseconds to nanoseconds: a 5 ms budget becomes 5,000,000 ns per tick.
        long budget = plugin.settings().rollbackBudgetMs() * 1_000_000L;
        long started = System.currentTimeMillis();
        new BukkitRunnable() {
            int index = 0;

            @Override
            public void run() {
                // The deadline is checked only between steps, so one slow step can run past the
                // budget.
                long end = System.nanoTime() + budget;
                while (index < ops.size() && System.nanoTime() < end) {
                    try {
                        step(ops.get(index), st, dry, inverse);
                    } catch (Exception ex) {
                        plugin.getLogger().warning("Rollback step failed: " + ex.getMessage());
                    }
                    index++;
                }
                // With no ops the first tick finishes at once; finish runs once, after the timer
                // is cancelled.
                if (index >= ops.size()) {
                    cancel();
                    // Wall-clock time from scheduling to completion, across all ticks.
                    st.millis = System.currentTimeMillis() - started;
                    done.finish(st, inverse);
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void runReal(CommandSender sender, Plan plan, String label, boolean storeUndo) {
        // Large runs announce themselves unless the query carries the silent tag.
        boolean silent = plan.query != null && plan.query.hasTag("silent");
        if (!silent && plan.size() > 5000)
            Msg.info(sender, label + " started: " + plan.size() + " changes. This may take a moment...");
        // The undo slot is filled only when storeUndo is set and at least one change was recorded.
        drive(plan, false, (st, inverse) -> {
            if (storeUndo && inverse.size() > 0)
                undo.put(DatabaseManager.keyOf(sender), new UndoState(inverse, plan.rowIds, plan.restore));
            // Rollback sets the rows' flag to true, restore to false; UndoState keeps the flag
            // value from before this run.
            db.markRolledBack(plan.rowIds, !plan.restore); // rollback=true, restore=false
            report(sender, label, plan, st, false);
        });
    }

    private void runUndo(CommandSender sender, UndoState u) {
        Plan inv = u.inverse();
        // The inverse of the undo run is discarded, so an undo cannot be undone; the report uses
        // the original query's tags.
        drive(inv, false, (st, ignored) -> {
            // flagValue equals the original plan's restore flag, which is the value the rows held
            // before that run.
            db.markRolledBack(u.flagIds(), u.flagValue()); // inverse run flips the flag back
            report(sender, "Undo", inv, st, false);
        });
    }

    private void runDry(CommandSender sender, Plan plan) {
        drive(plan, true, (st, ignored) -> {
            UUID key = DatabaseManager.keyOf(sender);
            // An older preview of the same sender is replaced: its timeout is cancelled and its
            // fake blocks are reverted before the new ones are sent.
            Pending old = pending.remove(key);
            if (old != null) {
                old.expiry().cancel();
                revertPreview(sender, old.shown());
            }
            // show a sample of changed blocks via client-side diffs (reversible, only for players)
            List<Object[]> shown = new ArrayList<>();
            // Only players receive client-side blocks; for the console, shown stays empty and
            // nothing needs reverting.
            if (sender instanceof Player player) {
                for (Object[] pb : st.previewBlocks) {
                    World w = DatabaseManager.world((String) pb[0]);
                    if (w == null) continue;
                    player.sendBlockChange(new Location(w, (int) pb[1], (int) pb[2], (int) pb[3]), (BlockData) pb[4]);
                    shown.add(new Object[]{pb[0], pb[1], pb[2], pb[3]});
                }
            }
            // Milliseconds to ticks at 50 ms each: 60000 ms gives 1200 ticks. The task only acts
            // if the entry is still pending, since apply and cancel remove it.
            BukkitTask expiry = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                Pending p = pending.remove(key);
                if (p != null) {
                    revertPreview(sender, p.shown());
                    Msg.info(sender, "Preview expired.");
                }
            }, plugin.settings().previewTimeoutMs() / 50L);
            pending.put(key, new Pending(plan, shown, expiry));
            printPreview(sender, plan, st, shown.size());
        });
    }

    private void revertPreview(CommandSender sender, List<Object[]> shown) {
        // Sends the block the server actually holds; unloaded chunks are skipped so that
        // getBlockAt does not load them.
        if (!(sender instanceof Player player) || shown.isEmpty()) return;
        for (Object[] s : shown) {
            World w = DatabaseManager.world((String) s[0]);
            int x = (int) s[1], y = (int) s[2], z = (int) s[3];
            if (w == null || !w.isChunkLoaded(x >> 4, z >> 4)) continue;
            player.sendBlockChange(new Location(w, x, y, z), w.getBlockAt(x, y, z).getBlockData());
        }
    }

    // ===== reporting ====================================================================

    private static String describeScope(Query q) {
        // since > 0 is shown as an age and a negative radius means no radius filter; empty user or
        // world lists print as "all".
        List<String> parts = new ArrayList<>();
        parts.add("users=" + (q.users.isEmpty() ? "all" : String.join(",", q.users)));
        parts.add("time=" + (q.since > 0 ? Msg.ago(System.currentTimeMillis() - q.since) + " back" : "all"));
        if (q.radius >= 0) parts.add("radius=" + q.radius + " @ " + q.x + "/" + q.y + "/" + q.z);
        parts.add("world=" + (q.worlds.isEmpty() ? "all" : String.join(",", q.worlds)));
        parts.add("actions=" + (q.rawAction == null ? "all" : q.rawAction));
        if (!q.include.isEmpty()) parts.add("include=" + String.join(",", q.include));
        if (!q.exclude.isEmpty()) parts.add("exclude=" + String.join(",", q.exclude));
        return String.join(", ", parts);
    }

    /**
     * Drops non-positive counts, sorts the rest by count descending and keeps the first n; the
     * result may be a view of the sorted list.
     */
    private static List<Map.Entry<String, Integer>> top(Map<String, Integer> m, int n) {
        List<Map.Entry<String, Integer>> l = new ArrayList<>(m.entrySet());
        l.removeIf(e -> e.getValue() <= 0);
        l.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        return l.size() > n ? l.subList(0, n) : l;
    }

    /**
     * Silent queries get one summary line with Apply and Cancel buttons; otherwise a full
     * breakdown lists up to 30 transition kinds when verbose, else 8.
     */
    private void printPreview(CommandSender to, Plan plan, Stats st, int shownBlocks) {
        Query q = plan.query;
        boolean verbose = q != null && q.hasTag("verbose");
        boolean silent = q != null && q.hasTag("silent");
        String what = plan.restore ? "Restore" : "Rollback";
        if (silent) {
            Msg.send(to, "<green>" + what + " preview:</green> <white>" + st.blockChanged + "</white> blocks, <white>"
                    + st.containerSpots.size() + "</white> containers, <white>" + st.entityTypes.size()
                    + "</white> entity types. <click:run_command:'/up apply'><green>[Apply]</green></click>"
                    + " <click:run_command:'/up cancel'><red>[Cancel]</red></click>");
            return;
        }
        Msg.header(to, what + " Preview");
        Msg.raw(to, " <gray>Nothing has been changed yet. This is what would happen:</gray>");
        Msg.raw(to, "");
        if (q != null) Msg.kv(to, "Scope", Msg.esc(describeScope(q)));
        Msg.kv(to, "Log entries", plan.rows + " <gray>(blocks " + plan.blockRows + ", containers "
                + plan.containerRows + ", entities " + plan.entityRows + ", inventories " + plan.inventoryRows + ")</gray>");

        int topN = verbose ? 30 : 8;
        if (st.blockTotal > 0 || st.blockFailed > 0) {
            Msg.raw(to, "");
            Msg.raw(to, " <green><bold>Blocks</bold></green> <gray>(" + st.blockTotal + " positions)</gray>");
            Msg.raw(to, "   <white>" + st.blockChanged + "</white> <gray>would change</gray><dark_gray>,</dark_gray> <white>"
                    + st.blockUnchanged + "</white> <gray>already correct</gray>"
                    + (st.frames > 0 ? "<dark_gray>,</dark_gray> <white>" + st.frames + "</white> <gray>item frames</gray>" : "")
                    + (st.blockFailed > 0 ? "<dark_gray>,</dark_gray> <red>" + st.blockFailed + " invalid</red>" : ""));
            for (Map.Entry<String, Integer> e : top(st.transitions, topN))
                Msg.raw(to, "   <dark_gray>•</dark_gray> <white>" + Msg.esc(e.getKey()) + "</white> <green>×" + e.getValue() + "</green>");
            if (st.transitions.size() > topN)
                Msg.raw(to, "   <dark_gray>… and " + (st.transitions.size() - topN) + " more kinds</dark_gray>");
            if (st.min != null)
                Msg.raw(to, "   <gray>Area:</gray> <white>" + st.min[0] + " " + st.min[1] + " " + st.min[2]
                        + "</white> <gray>to</gray> <white>" + st.max[0] + " " + st.max[1] + " " + st.max[2] + "</white>");
            if (verbose)
                for (Map.Entry<String, Integer> e : st.perWorld.entrySet())
                    Msg.raw(to, "   <gray>World</gray> <white>" + Msg.esc(e.getKey()) + "</white><dark_gray>:</dark_gray> <green>" + e.getValue() + "</green>");
            if (shownBlocks > 0)
                Msg.raw(to, "   <gray>Showing <white>" + shownBlocks + "</white> blocks client-side for "
                        + (plugin.settings().previewTimeoutMs() / 1000) + "s.</gray>");
        }
        if (!st.containerItems.isEmpty()) {
            Msg.raw(to, "");
            Msg.raw(to, " <green><bold>Containers</bold></green> <gray>(" + st.containerSpots.size() + " containers)</gray>");
            int shown = 0;
            for (Map.Entry<String, int[]> e : st.containerItems.entrySet()) {
                // Item types come in alphabetical order from the TreeMap, not by count; the "more"
                // line replaces everything after the first topN.
                if (shown++ >= topN) {
                    Msg.raw(to, "   <dark_gray>… and " + (st.containerItems.size() - topN) + " more item types</dark_gray>");
                    break;
                }
                Msg.raw(to, "   <dark_gray>•</dark_gray> <white>" + Msg.esc(e.getKey()) + "</white> "
                        + (e.getValue()[0] > 0 ? "<green>+" + e.getValue()[0] + "</green> " : "")
                        + (e.getValue()[1] > 0 ? "<red>-" + e.getValue()[1] + "</red>" : ""));
            }
            if (st.containerSkipped > 0)
                Msg.raw(to, "   <gray>Skipped (container missing/unloaded):</gray> <white>" + st.containerSkipped + "</white>");
        }
        if (!st.entityTypes.isEmpty()) {
            Msg.raw(to, "");
            Msg.raw(to, " <green><bold>Entities</bold></green>");
            for (Map.Entry<String, int[]> e : st.entityTypes.entrySet())
                Msg.raw(to, "   <dark_gray>•</dark_gray> <white>" + Msg.esc(e.getKey()) + "</white> "
                        + (e.getValue()[0] > 0 ? "<green>respawn ×" + e.getValue()[0] + "</green> " : "")
                        + (e.getValue()[1] > 0 ? "<red>remove ×" + e.getValue()[1] + "</red>" : ""));
            if (st.entitySkipped > 0)
                Msg.raw(to, "   <gray>Skipped (not found/unloaded):</gray> <white>" + st.entitySkipped + "</white>");
        }
        if (!st.invPlayers.isEmpty() || st.invOffline > 0) {
            Msg.raw(to, "");
            Msg.raw(to, " <green><bold>Inventories</bold></green>");
            for (Map.Entry<String, int[]> e : st.invPlayers.entrySet())
                Msg.raw(to, "   <dark_gray>•</dark_gray> <white>" + Msg.esc(e.getKey()) + "</white> "
                        + (e.getValue()[0] > 0 ? "<green>+" + e.getValue()[0] + " items</green> " : "")
                        + (e.getValue()[1] > 0 ? "<red>-" + e.getValue()[1] + " items</red>" : ""));
            if (st.invOffline > 0)
                Msg.raw(to, "   <gray>Skipped (player offline):</gray> <white>" + st.invOffline + "</white>");
        }
        if (st.worldMissing > 0) Msg.raw(to, " <gray>Skipped (world not loaded):</gray> <white>" + st.worldMissing + "</white>");

        Msg.raw(to, "");
        Msg.raw(to, " <click:run_command:'/up apply'><hover:show_text:'Perform this "
                + what.toLowerCase(Locale.ROOT) + "'><green><bold>[Apply]</bold></green></hover></click>"
                + "   <click:run_command:'/up cancel'><hover:show_text:'Discard the preview'><red><bold>[Cancel]</bold></red></hover></click>"
                + "   <gray>or /up apply, /up cancel</gray>");
        Msg.footer(to);
    }

    /**
     * The change total adds changed blocks, container transactions, inventory changes and every
     * entity respawn and removal; silent queries get only that total and the time.
     */
    private void report(CommandSender to, String label, Plan plan, Stats st, boolean preview) {
        Query q = plan.query;
        boolean silent = q != null && q.hasTag("silent");
        boolean verbose = q != null && q.hasTag("verbose");
        double secs = st.millis / 1000.0;
        int total = st.blockChanged + st.containerDone + st.invDone;
        for (int[] c : st.entityTypes.values()) total += c[0] + c[1];
        if (silent) {
            Msg.ok(to, label + " complete: <white>" + total + "</white> changes in "
                    + String.format(Locale.ROOT, "%.2fs", secs) + ".");
            return;
        }
        Msg.header(to, label + " complete");
        if (st.blockTotal > 0)
            Msg.kv(to, "Blocks", st.blockChanged + " changed <gray>(" + st.blockUnchanged + " already correct"
                    + (st.blockFailed > 0 ? ", " + st.blockFailed + " failed" : "") + ")</gray>");
        if (st.containerDone + st.containerSkipped > 0)
            Msg.kv(to, "Containers", st.containerDone + " transactions <gray>(" + st.containerSkipped + " skipped)</gray>");
        if (!st.entityTypes.isEmpty()) {
            int respawn = 0, removed = 0;
            for (int[] c : st.entityTypes.values()) {
                respawn += c[0];
                removed += c[1];
            }
            Msg.kv(to, "Entities", respawn + " restored, " + removed + " removed <gray>(" + st.entitySkipped + " skipped)</gray>");
        }
        if (st.invDone + st.invOffline > 0)
            Msg.kv(to, "Inventories", st.invDone + " changes <gray>(" + st.invOffline + " skipped, player offline)</gray>");
        if (st.worldMissing > 0) Msg.kv(to, "Skipped", st.worldMissing + " <gray>(world not loaded)</gray>");
        if (verbose)
            for (Map.Entry<String, Integer> e : top(st.transitions, 30))
                Msg.raw(to, "   <dark_gray>•</dark_gray> <white>" + Msg.esc(e.getKey()) + "</white> <green>×" + e.getValue() + "</green>");
        Msg.kv(to, "Time", String.format(Locale.ROOT, "%.2fs", secs));
        // An undo report offers no undo link, because its slot was consumed when it started.
        if (!"Undo".equals(label))
            Msg.raw(to, " <gray>Revert with</gray> <click:run_command:'/up undo'><green>/up undo</green></click>");
        Msg.footer(to);
    }

    /** Starts a rollback/restore with the silent tag, reporting to the console. */
    public void startSilent(Query q, boolean restore) {
        // Copies the tags so the caller's query stays unchanged; the console sender's key then
        // holds the undo slot for this run.
        Set<String> tags = new LinkedHashSet<>(q.tags);
        tags.add("silent");
        Query c = q.copy();
        c.tags = tags;
        start(Bukkit.getConsoleSender(), c, restore);
    }
}
