/* Compile stand-in of the WorldEdit API: only the types and members WorldEditHook names; nothing installs the hook in this version. */
package com.sk89q.worldedit;

import com.sk89q.worldedit.util.eventbus.EventBus;

public final class WorldEdit {
    private static final WorldEdit INSTANCE = new WorldEdit();
    private final EventBus bus = new EventBus();

    public static WorldEdit getInstance() { return INSTANCE; }
    public EventBus getEventBus() { return bus; }
}
