/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A creature is about to be in the world; cancelling removes it again. */
public class CreatureSpawnEvent extends Event implements Cancellable {
    public enum SpawnReason {
        NATURAL, CHUNK_GEN, SPAWNER, EGG, SPAWNER_EGG, DISPENSE_EGG, BREEDING, BUILD_IRONGOLEM, BUILD_SNOWMAN,
        LIGHTNING, JOCKEY, REINFORCEMENTS, CURED, SLIME_SPLIT, COMMAND, CUSTOM, DEFAULT
    }

    private static final HandlerList HANDLERS = new HandlerList();
    private final LivingEntity entity;
    private final SpawnReason reason;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason reason) {
        this.entity = spawnee;
        this.reason = reason;
    }

    public LivingEntity getEntity() { return entity; }
    public SpawnReason getSpawnReason() { return reason; }
    public Location getLocation() { return entity.getLocation(); }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
