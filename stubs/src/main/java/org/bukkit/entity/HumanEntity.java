/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

/** A player-like entity: the one who opens inventories and crafts. */
public class HumanEntity extends LivingEntity {
    public HumanEntity(EntityType type, Location location, UUID uuid) {
        super(type, location, uuid);
    }
}
