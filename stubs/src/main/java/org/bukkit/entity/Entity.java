/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.entity;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.event.entity.EntityDamageEvent;

/** Something in a world with a UUID; the world keeps the list of its entities. */
public class Entity {
    private final UUID uuid;
    private final EntityType type;
    protected Location location;
    private Component customName;
    private BlockFace facing = BlockFace.SOUTH;
    private boolean removed;
    private EntityDamageEvent lastDamageCause;

    public Entity(EntityType type, Location location, UUID uuid) {
        this.type = type;
        this.location = location.clone();
        this.uuid = uuid;
    }

    public EntityType getType() { return type; }
    public UUID getUniqueId() { return uuid; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public String getName() { return type.name().toLowerCase(Locale.ROOT); }
    public Component customName() { return customName; }
    public void customName(Component c) { customName = c; }
    public BlockFace getFacing() { return facing; }

    public boolean setFacingDirection(BlockFace f, boolean force) {
        facing = f;
        return true;
    }

    public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }
    public void setLastDamageCause(EntityDamageEvent e) { lastDamageCause = e; }

    public void remove() {
        if (removed) return;
        removed = true;
        getWorld().removeEntity(this);
    }

    /** Puts an entity that is in no world yet (a deserialized one) into the location's world. */
    public boolean spawnAt(Location at) {
        location = at.clone();
        getWorld().addEntity(this);
        return true;
    }

    public boolean teleport(Location to) {
        World from = getWorld();
        location = to.clone();
        if (from != to.getWorld()) {
            from.removeEntity(this);
            to.getWorld().addEntity(this);
        }
        return true;
    }

    public CompletableFuture<Boolean> teleportAsync(Location to) {
        return CompletableFuture.completedFuture(teleport(to));
    }
}
