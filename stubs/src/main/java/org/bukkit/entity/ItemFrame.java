/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Rotation;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps item, rotation and visibility in memory; items passed in or returned are copies.
 */
public class ItemFrame extends Hanging {
    private ItemStack item = new ItemStack(Material.AIR, 0);
    private Rotation rotation = Rotation.NONE;
    private boolean visible = true;

    public ItemFrame(EntityType type, Location location, UUID uuid) {
        super(type, location, uuid);
    }

    public ItemStack getItem() { return item.clone(); }
    public void setItem(ItemStack i) { item = i == null ? new ItemStack(Material.AIR, 0) : i.clone(); }
    public Rotation getRotation() { return rotation; }
    public void setRotation(Rotation r) { rotation = r; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean v) { visible = v; }
}
