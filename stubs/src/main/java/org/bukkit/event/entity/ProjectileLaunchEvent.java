/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A projectile is launched; then it flies. */
public class ProjectileLaunchEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity entity;

    public ProjectileLaunchEvent(Entity what) {
        this.entity = what;
    }

    public Projectile getEntity() { return (Projectile) entity; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
