/*
 * Wraps ItemStack byte serialization in Base64 for storage. The encodeProto and expand pair stores
 * a one-item template separately from a count and later rebuilds full stacks from it. text and
 * materialOf produce and read the short "material xN" display form.
 */
package de.alrefen.universalprotect;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.bukkit.inventory.ItemStack;

/** Lossless item snapshots for the rollback engine: full {@link ItemStack} serialization
 *  (keeps names, lore, enchantments — everything) stored as a Base64 string. */
public final class ItemSerializer {

    private ItemSerializer() {}

    /** Base64 of the full serialized stack. */
    public static String encode(ItemStack stack) {
        // The stack must not be null.
        return Base64.getEncoder().encodeToString(stack.serializeAsBytes());
    }

    /** @return the stack, or null for null/empty/"-" input or corrupt data. */
    public static ItemStack decode(String b64) {
        // "-" is the empty marker written by FrameState.
        if (b64 == null || b64.isEmpty() || b64.equals("-")) return null;
        try {
            return ItemStack.deserializeBytes(Base64.getDecoder().decode(b64));
        } catch (Exception e) {
            return null;
        }
    }

    /** Quantity-stripped prototype of a stack (amount 1) for {@link #expand}. */
    public static String encodeProto(ItemStack stack) {
        // The clone keeps the caller's stack amount unchanged.
        ItemStack c = stack.clone();
        c.setAmount(1);
        return encode(c);
    }

    /** Expands a prototype into stack-sized pieces that together total `amount`
     *  (e.g. 160 with max stack 64 → 64+64+32). Empty list if the prototype can't be decoded. */
    public static List<ItemStack> expand(String protoB64, int amount) {
        List<ItemStack> out = new ArrayList<>();
        ItemStack proto = decode(protoB64);
        if (proto == null) return out;
        // Floored at 1 so the loop always makes progress.
        int max = Math.max(1, proto.getMaxStackSize());
        // Amounts below 1 still yield one item; for example 0 gives a single stack of 1.
        int left = Math.max(1, amount);
        while (left > 0) {
            ItemStack c = proto.clone();
            int n = Math.min(max, left);
            c.setAmount(n);
            out.add(c);
            left -= n;
        }
        return out;
    }

    /** Human-readable one-liner for lookup output: "diamond_sword x1". */
    public static String text(ItemStack s) {
        return s.getType().name().toLowerCase(Locale.ROOT) + " x" + s.getAmount();
    }

    /** Material name from a "material xN" string (for short per-block display). */
    public static String materialOf(String text) {
        if (text == null) return "?";
        int sp = text.indexOf(' ');
        // For example "diamond_sword x1" gives "diamond_sword". Text without a space, or starting
        // with one, is returned whole.
        return sp > 0 ? text.substring(0, sp) : text;
    }
}
