/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.GlowItemFrame;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Villager;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** A world of blocks kept as block data by position (air where nothing was set), with tile data and entities. */
public class World {
    private record Pos(int x, int y, int z) {
    }

    private static final BlockData AIR = BlockData.of(Material.AIR, null);
    private final String name;
    private final Map<Pos, BlockData> blocks = new ConcurrentHashMap<>();
    private final Map<Pos, Object> tiles = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Chunk getChunkAt(int x, int z) { return new Chunk(this, x, z); }
    /** Every chunk is loaded: the world is all in memory. */
    public boolean isChunkLoaded(int x, int z) { return true; }

    public BlockData dataAt(int x, int y, int z) { return blocks.getOrDefault(new Pos(x, y, z), AIR); }

    /** Tile data: an Inventory for containers, a Sign.Data for signs, else null. */
    public Object tileAt(int x, int y, int z) { return tiles.get(new Pos(x, y, z)); }

    /** Sets the block; a change of material drops the old tile data and makes the new block's. */
    public void setData(int x, int y, int z, BlockData d) {
        Pos p = new Pos(x, y, z);
        BlockData old = dataAt(x, y, z);
        if (d.getMaterial().isAir()) blocks.remove(p);
        else blocks.put(p, d);
        if (old.getMaterial() == d.getMaterial() && tiles.containsKey(p)) return;
        tiles.remove(p);
        Object t = newTile(getBlockAt(x, y, z), d.getMaterial());
        if (t != null) tiles.put(p, t);
    }

    private static Object newTile(Block b, Material m) {
        return switch (m) {
            case CHEST, TRAPPED_CHEST -> Inventory.ofBlock(b, 27, InventoryType.CHEST);
            case BARREL -> Inventory.ofBlock(b, 27, InventoryType.BARREL);
            case SHULKER_BOX -> Inventory.ofBlock(b, 27, InventoryType.SHULKER_BOX);
            case HOPPER -> Inventory.ofBlock(b, 5, InventoryType.HOPPER);
            case FURNACE -> Inventory.ofBlock(b, 3, InventoryType.FURNACE);
            case DISPENSER -> Inventory.ofBlock(b, 9, InventoryType.DISPENSER);
            case DROPPER -> Inventory.ofBlock(b, 9, InventoryType.DROPPER);
            case BREWING_STAND -> Inventory.ofBlock(b, 5, InventoryType.BREWING);
            case OAK_SIGN, OAK_WALL_SIGN -> new Sign.Data();
            default -> null;
        };
    }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public Collection<Entity> getNearbyEntities(Location c, double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            // Tests only each entity's position against the box, where Bukkit tests the entity's
            // bounding box, so an entity whose edge reaches the box while its position lies
            // outside is left out here.
            if (Math.abs(l.getX() - c.getX()) <= dx && Math.abs(l.getY() - c.getY()) <= dy
                    && Math.abs(l.getZ() - c.getZ()) <= dz) out.add(e);
        }
        return out;
    }

    public void addEntity(Entity e) {
        if (!entities.contains(e)) entities.add(e);
    }

    public void removeEntity(Entity e) { entities.remove(e); }

    public Entity spawnEntity(Location l, EntityType type) {
        Location at = l.clone();
        at.setWorld(this);
        Entity e = newEntity(type, at, UUID.randomUUID());
        addEntity(e);
        return e;
    }

    /** An entity of the type, in no world's list yet. */
    static Entity newEntity(EntityType type, Location at, UUID id) {
        return switch (type) {
            case VILLAGER -> new Villager(at, id);
            case ITEM_FRAME -> new ItemFrame(type, at, id);
            case GLOW_ITEM_FRAME -> new GlowItemFrame(at, id);
            case COW, PIG, SHEEP, CHICKEN, WOLF, HORSE -> new Animals(type, at, id);
            case PLAYER, ITEM, UNKNOWN -> throw new IllegalArgumentException("Cannot spawn " + type);
            default -> type.isAlive() ? new LivingEntity(type, at, id) : new Entity(type, at, id);
        };
    }

    public <T extends Entity> T spawn(Location l, Class<T> cls, Consumer<? super T> init) {
        EntityType type = cls == GlowItemFrame.class ? EntityType.GLOW_ITEM_FRAME
                : cls == ItemFrame.class ? EntityType.ITEM_FRAME : cls == Villager.class ? EntityType.VILLAGER : null;
        // Only the two item frame classes and Villager can be spawned this way, where Bukkit
        // accepts any spawnable entity class.
        if (type == null) throw new IllegalArgumentException("Cannot spawn " + cls.getSimpleName());
        T e = cls.cast(spawnEntity(l, type));
        // The function runs after the entity is already in this world's list, unlike Bukkit, which
        // calls it before adding the entity to the world.
        if (init != null) init.accept(e);
        return e;
    }

    public Item dropItemNaturally(Location l, ItemStack stack) {
        Location at = l.clone();
        at.setWorld(this);
        // Placed exactly at the given location, unlike Bukkit, which adds a random offset.
        Item item = new Item(at, UUID.randomUUID(), stack);
        addEntity(item);
        return item;
    }
}
