/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A position in a world; reads and writes go to the world's block map. */
public final class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public BlockData getBlockData() { return world.dataAt(x, y, z); }
    public Material getType() { return getBlockData().getMaterial(); }
    public void setType(Material m) { setBlockData(m.createBlockData()); }
    public void setBlockData(BlockData data) { setBlockData(data, true); }
    public void setBlockData(BlockData data, boolean applyPhysics) { world.setData(x, y, z, data); }
    public Block getRelative(BlockFace f) { return world.getBlockAt(x + f.getModX(), y + f.getModY(), z + f.getModZ()); }

    /** A snapshot: a Container for container blocks, a Sign for signs, else a plain state. */
    public BlockState getState() {
        Object tile = world.tileAt(x, y, z);
        if (tile instanceof org.bukkit.inventory.Inventory inv) return new Container(this, getBlockData(), inv);
        if (tile instanceof Sign.Data sd) return new Sign(this, getBlockData(), sd);
        return new BlockState(this, getBlockData());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() { return (x * 31 + y) * 31 + z; }
}
