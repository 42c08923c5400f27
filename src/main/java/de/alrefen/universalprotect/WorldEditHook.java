/*
 * Logs WorldEdit block changes by subscribing to edit-session events and wrapping each session's
 * extent in LogExtent. install registers a hook on WorldEdit's event bus and uninstall removes it.
 * For every block set through the wrapper, LogExtent reads the old state, delegates the write and,
 * if it changed, reports player, UUID, world ids, position and before/after states to the
 * WorldEditSink. Each session has its own budget of maxBlocks reported changes; past it, old
 * states are no longer read and sink.limit is called once.
 */
package de.alrefen.universalprotect;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.event.extent.EditSessionEvent;
import com.sk89q.worldedit.extension.platform.Actor;
import com.sk89q.worldedit.extent.AbstractDelegateExtent;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.util.eventbus.Subscribe;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BlockStateHolder;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * WorldEdit listener registered on WorldEdit's event bus: wraps each edit's Extent
 * with {@link LogExtent} and reports the committed block changes to a {@link WorldEditSink}.
 */
public final class WorldEditHook {
    private final WorldEditSink sink;
    private final int maxBlocks;

    private WorldEditHook(WorldEditSink sink, int maxBlocks) {
        this.sink = sink;
        this.maxBlocks = maxBlocks;
    }

    /** Installs the WorldEdit {@link LogExtent} wrapper; returns a handle for {@link #uninstall}. */
    public static WorldEditHook install(WorldEditSink sink, int maxBlocks) {
        // The per-session budget is never below 1000, e.g. a configured 200 becomes 1000.
        WorldEditHook h = new WorldEditHook(sink, Math.max(1000, maxBlocks));
        WorldEdit.getInstance().getEventBus().register(h);
        return h;
    }

    /** Unregisters the edit wrapper from WorldEdit's event bus. */
    public static void uninstall(Object hook) {
        if (hook instanceof WorldEditHook h) {
            try {
                WorldEdit.getInstance().getEventBus().unregister(h);
            } catch (Throwable ignored) {
                // WorldEdit already shut down/reloaded.
            }
        }
    }

    @Subscribe
    public void onEdit(EditSessionEvent event) {
        try {
            // Only the BEFORE_CHANGE stage is wrapped, so each session gets one LogExtent at that
            // stage.
            if (event.getStage() != EditSession.Stage.BEFORE_CHANGE) return;
            World world = event.getWorld();
            if (world == null) return;
            Actor actor = event.getActor();
            // Edits without an actor, or with a blank name, are attributed to "#worldedit".
            String name = actor == null ? "#worldedit" : actor.getName();
            // Only player actors get a UUID; other actors report null.
            String uuid = actor != null && actor.isPlayer()
                    ? actor.getUniqueId().toString() : null;
            if (name == null || name.isBlank()) name = "#worldedit";
            // The wrapper sits on top of the current extent, so writes pass through it before
            // reaching the rest of the chain.
            event.setExtent(new LogExtent(event.getExtent(), name, uuid, ids(world)));
        } catch (Throwable ignored) {
            // Failing to hook must not block an edit: logging loses this edit, the edit survives.
        }
    }

    /** World id (looked up reflectively, may be null) and world name. */
    private static String[] ids(World world) {
        String id = null;
        try {
            // getId is looked up by reflection and stays null when the method is missing or fails.
            id = (String) World.class.getMethod("getId").invoke(world);
        } catch (Throwable ignored) {
        }
        return new String[]{id, world.getName()};
    }

    /** Pass-through Extent logging each real block change. */
    private final class LogExtent extends AbstractDelegateExtent {
        private final String name;
        private final String uuid;
        private final String[] worldIds;
        private final AtomicInteger left;
        private volatile boolean warned;

        LogExtent(Extent extent, String name, String uuid, String[] worldIds) {
            super(extent);
            this.name = name;
            this.uuid = uuid;
            this.worldIds = worldIds;
            // Counts down from maxBlocks once per reported change, shared by all setBlock calls of
            // this session.
            this.left = new AtomicInteger(maxBlocks);
        }

        @Override
        public <T extends BlockStateHolder<T>> boolean setBlock(BlockVector3 pos, T block)
                throws WorldEditException {
            // Read the previous state only while the block budget lasts.
            String before = null;
            // The old state is read only while budget remains; without it no change is reported.
            if (left.get() > 0) {
                try {
                    before = getExtent().getBlock(pos).getAsString();
                } catch (Throwable ignored) {
                }
            }
            // The write always goes through, whether or not logging succeeds.
            boolean changed = super.setBlock(pos, block);
            if (changed && before != null) {
                try {
                    String after = block.getAsString();
                    // decrementAndGet keeps concurrent calls from reporting more than maxBlocks
                    // changes; writes that leave the block unchanged use no budget.
                    if (!before.equals(after) && left.decrementAndGet() >= 0) {
                        sink.change(name, uuid, worldIds,
                                pos.getBlockX(), pos.getBlockY(), pos.getBlockZ(), before, after);
                    }
                } catch (Throwable ignored) {
                    // Logging must never fail an edit.
                }
            } else if (left.get() <= 0 && !warned) {
                // Set before calling the sink so the limit notice fires at most once per session.
                warned = true;
                try {
                    sink.limit(name, maxBlocks);
                } catch (Throwable ignored) {
                }
            }
            return changed;
        }
    }
}
