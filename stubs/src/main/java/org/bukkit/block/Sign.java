/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.block;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

/** A sign's state: a copy of both sides and the wax flag. */
public class Sign extends BlockState {
    /** What the world keeps for a sign block. */
    public static final class Data {
        public final Map<Side, SignSide> sides = new EnumMap<>(Side.class);
        public boolean waxed;

        public Data() {
            for (Side s : Side.values()) sides.put(s, new SignSide());
        }

        Data copy() {
            Data d = new Data();
            sides.forEach((k, v) -> d.sides.put(k, v.copy()));
            d.waxed = waxed;
            return d;
        }
    }

    private final Data copy;

    public Sign(Block block, BlockData data, Data live) {
        super(block, data);
        this.copy = live.copy();
    }

    public SignSide getSide(Side side) { return copy.sides.get(side); }
    public boolean isWaxed() { return copy.waxed; }
    public void setWaxed(boolean w) { copy.waxed = w; }

    @Override
    protected void writeTile() {
        if (block.getWorld().tileAt(block.getX(), block.getY(), block.getZ()) instanceof Data d) {
            d.sides.clear();
            copy.copy().sides.forEach(d.sides::put);
            d.waxed = copy.waxed;
        }
    }
}
