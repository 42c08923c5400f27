/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A creature has come into the world. */
public class CreatureSpawnEvent extends Event {
    public enum SpawnReason {
        NATURAL, CHUNK_GEN, SPAWNER, EGG, SPAWNER_EGG, DISPENSE_EGG, BREEDING, BUILD_IRONGOLEM, BUILD_SNOWMAN,
        LIGHTNING, JOCKEY, REINFORCEMENTS, CURED, SLIME_SPLIT, COMMAND, CUSTOM, DEFAULT
    }

    private static final HandlerList HANDLERS = new HandlerList();
    private final LivingEntity entity;
    private final SpawnReason reason;

    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason reason) {
        this.entity = spawnee;
        this.reason = reason;
    }

    public LivingEntity getEntity() { return entity; }
    public SpawnReason getSpawnReason() { return reason; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
