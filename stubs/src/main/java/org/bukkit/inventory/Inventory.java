/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.block.Block;
import org.bukkit.event.inventory.InventoryType;

/** Slots of item stacks; a block inventory knows its block, a player's its holder. */
public class Inventory implements Iterable<ItemStack> {
    private final ItemStack[] slots;
    private final InventoryHolder holder;
    private final InventoryType type;
    private Block block;

    public Inventory(int size, InventoryHolder holder, InventoryType type) {
        this.slots = new ItemStack[size];
        this.holder = holder;
        this.type = type;
    }

    public static Inventory ofBlock(Block b, int size, InventoryType type) {
        Inventory inv = new Inventory(size, null, type);
        inv.block = b;
        return inv;
    }

    public int getSize() { return slots.length; }
    public InventoryType getType() { return type; }
    public ItemStack getItem(int i) { return slots[i]; }
    public void setItem(int i, ItemStack s) { slots[i] = s == null || s.isEmpty() ? null : s.clone(); }

    /** The block's current state for a block inventory, else the holder. */
    public InventoryHolder getHolder() {
        if (block != null) return block.getState() instanceof InventoryHolder h ? h : null;
        return holder;
    }

    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) out[i] = slots[i] == null ? null : slots[i].clone();
        return out;
    }

    public void setContents(ItemStack[] items) {
        Arrays.fill(slots, null);
        for (int i = 0; i < Math.min(items.length, slots.length); i++) setItem(i, items[i]);
    }

    public void clear() { Arrays.fill(slots, null); }

    /** Fills similar stacks, then empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < items.length; a++) {
            ItemStack it = items[a];
            // A null stack is skipped here, while Bukkit's addItem rejects a null stack with an
            // IllegalArgumentException.
            if (it == null || it.isEmpty()) continue;
            int n = it.getAmount();
            int max = it.getMaxStackSize();
            for (int i = 0; i < slots.length && n > 0; i++) {
                if (slots[i] != null && slots[i].isSimilar(it) && slots[i].getAmount() < max) {
                    int put = Math.min(n, max - slots[i].getAmount());
                    slots[i].setAmount(slots[i].getAmount() + put);
                    n -= put;
                }
            }
            for (int i = 0; i < slots.length && n > 0; i++) {
                if (slots[i] == null) {
                    int put = Math.min(n, max);
                    slots[i] = new ItemStack(it.getType(), put);
                    n -= put;
                }
            }
            if (n > 0) left.put(a, new ItemStack(it.getType(), n));
        }
        return left;
    }

    /** Takes the amounts out of any slots; returns what could not be found by argument index. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < items.length; a++) {
            ItemStack it = items[a];
            if (it == null) continue;
            int n = it.getAmount();
            for (int i = 0; i < slots.length && n > 0; i++) {
                if (slots[i] != null && slots[i].isSimilar(it)) {
                    int take = Math.min(n, slots[i].getAmount());
                    slots[i].setAmount(slots[i].getAmount() - take);
                    if (slots[i].getAmount() <= 0) slots[i] = null;
                    n -= take;
                }
            }
            if (n > 0) left.put(a, new ItemStack(it.getType(), n));
        }
        return left;
    }

    /**
     * Iterates a copy of the contents taken at the call, so it sees no later change and cannot set
     * slots, unlike Bukkit's ListIterator over the live inventory.
     */
    @Override
    public java.util.Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }
}
