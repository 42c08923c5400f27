/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A living entity dies (players too: PlayerDeathEvent shares this handler list). */
public class EntityDeathEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    protected final LivingEntity entity;

    public EntityDeathEvent(LivingEntity what) {
        this.entity = what;
    }

    public LivingEntity getEntity() { return entity; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
