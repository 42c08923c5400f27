/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

/** A small palette of materials; flags: 1 block, 2 interactable block, 4 air. */
public enum Material implements Keyed {
    AIR(5, 64), CAVE_AIR(5, 64), VOID_AIR(5, 64),
    STONE(1, 64), COBBLESTONE(1, 64), DIRT(1, 64), GRASS_BLOCK(1, 64), SAND(1, 64), GRAVEL(1, 64),
    GLASS(1, 64), OAK_LOG(1, 64), OAK_PLANKS(1, 64), OAK_LEAVES(1, 64), BIRCH_LEAVES(1, 64), OAK_STAIRS(1, 64),
    OAK_SLAB(1, 64), OAK_FENCE(1, 64), BRICKS(1, 64), OBSIDIAN(1, 64), BEDROCK(1, 64), NETHERRACK(1, 64),
    WHITE_WOOL(1, 64), RED_WOOL(1, 64), TORCH(1, 64), WATER(1, 64), LAVA(1, 64), FIRE(1, 64), TNT(1, 64),
    COAL_ORE(1, 64), IRON_ORE(1, 64), GOLD_ORE(1, 64), DIAMOND_ORE(1, 64), DEEPSLATE_DIAMOND_ORE(1, 64),
    EMERALD_ORE(1, 64), ANCIENT_DEBRIS(1, 64), DEEPSLATE(1, 64), SPAWNER(1, 64), WHEAT(1, 64),
    CHEST(3, 64), TRAPPED_CHEST(3, 64), BARREL(3, 64), FURNACE(3, 64), HOPPER(3, 64), DISPENSER(3, 64),
    DROPPER(3, 64), SHULKER_BOX(3, 1), ENDER_CHEST(3, 64), CRAFTING_TABLE(3, 64), ANVIL(3, 64),
    ENCHANTING_TABLE(3, 64), BREWING_STAND(3, 64), LEVER(3, 64), STONE_BUTTON(3, 64), OAK_BUTTON(3, 64),
    OAK_DOOR(3, 64), OAK_TRAPDOOR(3, 64), OAK_FENCE_GATE(3, 64), REPEATER(3, 64), COMPARATOR(3, 64),
    NOTE_BLOCK(3, 64), JUKEBOX(3, 64), OAK_SIGN(1, 16), OAK_WALL_SIGN(1, 16),
    ITEM_FRAME(0, 64), GLOW_ITEM_FRAME(0, 64),
    DIAMOND(0, 64), EMERALD(0, 64), IRON_INGOT(0, 64), GOLD_INGOT(0, 64), COAL(0, 64), STICK(0, 64),
    STRING(0, 64), BONE(0, 64), ROTTEN_FLESH(0, 64), GUNPOWDER(0, 64), LEATHER(0, 64), FEATHER(0, 64),
    BEEF(0, 64), PORKCHOP(0, 64), BREAD(0, 64), APPLE(0, 64), WHEAT_SEEDS(0, 64), PAPER(0, 64), BOOK(0, 64),
    ARROW(0, 64), SNOWBALL(0, 16), EGG(0, 16), ENDER_PEARL(0, 16), BOW(0, 1), CROSSBOW(0, 1),
    WOODEN_PICKAXE(0, 1), IRON_PICKAXE(0, 1), DIAMOND_PICKAXE(0, 1), DIAMOND_SWORD(0, 1), IRON_SWORD(0, 1),
    IRON_HELMET(0, 1), IRON_CHESTPLATE(0, 1), IRON_LEGGINGS(0, 1), IRON_BOOTS(0, 1), SHIELD(0, 1),
    WATER_BUCKET(0, 1), LAVA_BUCKET(0, 1), FLINT_AND_STEEL(0, 1);

    private final int flags;
    private final int maxStack;

    Material(int flags, int maxStack) {
        this.flags = flags;
        this.maxStack = maxStack;
    }

    public boolean isBlock() { return (flags & 1) != 0; }
    public boolean isItem() { return this != WATER && this != LAVA && this != FIRE && !isAir() && this != OAK_WALL_SIGN; }
    public boolean isInteractable() { return (flags & 2) != 0; }
    public boolean isAir() { return (flags & 4) != 0; }
    public int getMaxStackSize() { return maxStack; }

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public BlockData createBlockData() { return BlockData.of(this, null); }

    /** Accepts {@code STONE}, {@code stone} and {@code minecraft:stone}; null if unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim();
        if (n.startsWith("minecraft:")) n = n.substring(10);
        // Only each single space becomes an underscore and nothing else is removed, unlike Bukkit,
        // which turns any run of whitespace into one underscore and drops other non-word
        // characters, so "oak  log" gives null here.
        n = n.replace(' ', '_').toUpperCase(Locale.ROOT);
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
