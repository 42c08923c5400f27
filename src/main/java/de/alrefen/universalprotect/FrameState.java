/*
 * Converts item frames to and from the colon-separated "frame:" string. encode reads a live frame,
 * and parse splits a string back into a State, which describe and facingOf read. apply reconciles
 * the world with a recorded state: find locates the frame by block position and facing, a missing
 * frame is spawned, and then its item, rotation and visibility are set. A target that is not a
 * frame state removes the frame instead.
 */
package de.alrefen.universalprotect;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Rotation;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.GlowItemFrame;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;

/**
 * Encodes/decodes item-frame states and converts them to/from world entities:
 *
 * <pre>  frame:TYPE:FACING:ROTATION:VISIBLE:LABEL:ITEM_B64</pre>
 *
 * LABEL is the framed item's material (or "-" when empty). ITEM_B64 holds the full
 * serialized item (or "-" when empty).
 */
public final class FrameState {

    public static final String PREFIX = "frame:";

    private FrameState() {}

    /** Parsed form of an encoded frame state. */
    public record State(String type, String facing, String rotation, boolean visible,
                        String label, String itemB64) {}

    public static boolean isFrame(String data) {
        return data != null && data.startsWith(PREFIX);
    }

    public static String encode(ItemFrame f) {
        ItemStack it = f.getItem();
        // An air item marks the frame as empty, so both the label and the item fields become "-".
        boolean empty = it.getType().isAir();
        // GlowItemFrame extends ItemFrame → check the subclass first.
        String type = (f instanceof GlowItemFrame) ? "glow_item_frame" : "item_frame";
        return PREFIX + type
                + ":" + f.getFacing().name()
                + ":" + f.getRotation().name()
                + ":" + (f.isVisible() ? 1 : 0)
                + ":" + (empty ? "-" : it.getType().name().toLowerCase(Locale.ROOT))
                + ":" + (empty ? "-" : ItemSerializer.encode(it));
    }

    public static State parse(String data) {
        if (!isFrame(data)) return null;
        String[] p = data.split(":", 7); // item B64 has no ':' → exactly 7 parts max
        // Strings with fewer than seven fields are rejected as null instead of being partly
        // parsed.
        if (p.length < 7) return null;
        // Only the exact string "1" counts as visible.
        return new State(p[1], p[2], p[3], "1".equals(p[4]), p[5], p[6]);
    }

    /** Human-readable one-liner for lookup output. */
    public static String describe(String data) {
        State s = parse(data);
        if (s == null) return "item_frame";
        // For example "frame:item_frame:NORTH:NONE:1:diamond:…" is shown as "item_frame
        // (diamond)".
        return s.type() + (s.label().equals("-") ? " (empty)" : " (" + s.label() + ")");
    }

    /** Finds the frame entity at the block position whose facing matches (null facing = any). */
    public static ItemFrame find(World world, int x, int y, int z, String facing) {
        Location c = new Location(world, x + 0.5, y + 0.5, z + 0.5);
        // The 0.6 box around the block centre reaches into neighbouring blocks, so each hit is
        // checked against the exact block coordinates below.
        for (Entity e : world.getNearbyEntities(c, 0.6, 0.6, 0.6)) {
            if (!(e instanceof ItemFrame f)) continue;
            Location l = f.getLocation();
            if (l.getBlockX() != x || l.getBlockY() != y || l.getBlockZ() != z) continue;
            // The first frame that matches is returned when several share the block.
            if (facing == null || f.getFacing().name().equals(facing)) return f;
        }
        return null;
    }

    /**
     * Applies a recorded target state, spawning the frame if it is missing.
     * A target that is not a frame state removes the frame at (x,y,z) facing {@code prevFacing}.
     */
    public static boolean apply(World world, int x, int y, int z, String target, String prevFacing) {
        State st = parse(target);
        if (st == null) {
            // restore to air: remove any frame here
            ItemFrame f = find(world, x, y, z, prevFacing);
            if (f == null) return false;
            f.remove();
            return true;
        }
        ItemFrame f = find(world, x, y, z, st.facing());
        if (f == null) {
            // An unknown facing name throws IllegalArgumentException out of apply.
            BlockFace face = BlockFace.valueOf(st.facing());
            Class<? extends ItemFrame> cls = st.type().equals("glow_item_frame")
                    ? GlowItemFrame.class : ItemFrame.class;
            // The facing is set inside the spawn callback, before the frame is added to the world,
            // and force=true places it even where it could not normally hang.
            f = world.spawn(new Location(world, x, y, z), cls,
                    spawned -> spawned.setFacingDirection(face, true));
        }
        ItemStack item = ItemSerializer.decode(st.itemB64());
        // An undecodable item or "-" clears the frame to air.
        f.setItem(item == null ? new ItemStack(Material.AIR) : item);
        try {
            f.setRotation(Rotation.valueOf(st.rotation()));
        } catch (IllegalArgumentException ignored) {
            // unknown rotation constant — keep the current one
        }
        f.setVisible(st.visible());
        return true;
    }

    /** Convenience: the facing recorded in an encoded state, or null. */
    public static String facingOf(String data) {
        State s = parse(data);
        return s == null ? null : s.facing();
    }
}
