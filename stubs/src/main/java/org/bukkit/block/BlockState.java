/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** A copy of a block taken at one moment; update() writes it back. */
public class BlockState {
    protected final Block block;
    protected BlockData data;

    public BlockState(Block block, BlockData data) {
        this.block = block;
        this.data = data;
    }

    public Location getLocation() { return block.getLocation(); }
    public BlockData getBlockData() { return data; }
    public Material getType() { return data.getMaterial(); }

    public boolean update() { return update(false, true); }

    /** Writes the snapshot back; without force only while the block still has the same material. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != data.getMaterial()) return false;
        if (!block.getBlockData().equals(data)) block.setBlockData(data, applyPhysics);
        writeTile();
        return true;
    }

    protected void writeTile() {
    }
}
