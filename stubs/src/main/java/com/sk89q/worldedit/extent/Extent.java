/* Compile stand-in of the WorldEdit API: only the types and members WorldEditHook names; nothing installs the hook in this version. */
package com.sk89q.worldedit.extent;

import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BlockStateHolder;

public interface Extent {
    BlockStateHolder<?> getBlock(BlockVector3 pos);
    <T extends BlockStateHolder<T>> boolean setBlock(BlockVector3 pos, T block) throws WorldEditException;
}
