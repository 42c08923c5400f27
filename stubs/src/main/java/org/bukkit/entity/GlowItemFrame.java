/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class GlowItemFrame extends ItemFrame {
    public GlowItemFrame(Location location, UUID uuid) {
        super(EntityType.GLOW_ITEM_FRAME, location, uuid);
    }
}
