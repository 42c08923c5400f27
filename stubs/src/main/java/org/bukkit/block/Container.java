/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.block;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;

/** A container block's state: the live inventory and a snapshot copy that update() writes back. */
public class Container extends BlockState implements org.bukkit.inventory.InventoryHolder {
    private final Inventory live;
    private final Inventory snapshot;

    public Container(Block block, BlockData data, Inventory live) {
        super(block, data);
        this.live = live;
        this.snapshot = new Inventory(live.getSize(), null, live.getType());
        snapshot.setContents(live.getContents());
    }

    public Inventory getInventory() { return live; }
    public Inventory getSnapshotInventory() { return snapshot; }

    @Override
    protected void writeTile() {
        Object tile = block.getWorld().tileAt(block.getX(), block.getY(), block.getZ());
        if (tile instanceof Inventory inv) inv.setContents(snapshot.getContents());
    }
}
