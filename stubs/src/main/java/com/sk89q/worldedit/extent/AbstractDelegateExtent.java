/* Compile stand-in of the WorldEdit API: only the types and members WorldEditHook names; nothing installs the hook in this version. */
package com.sk89q.worldedit.extent;

import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BlockStateHolder;

public abstract class AbstractDelegateExtent implements Extent {
    private final Extent extent;

    protected AbstractDelegateExtent(Extent extent) {
        this.extent = extent;
    }

    public Extent getExtent() { return extent; }

    @Override
    public BlockStateHolder<?> getBlock(BlockVector3 pos) { return extent.getBlock(pos); }

    @Override
    public <T extends BlockStateHolder<T>> boolean setBlock(BlockVector3 pos, T block) throws WorldEditException {
        return extent.setBlock(pos, block);
    }
}
