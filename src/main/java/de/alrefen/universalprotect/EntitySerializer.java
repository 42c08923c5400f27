/*
 * Turns an entity into one storable string and back. resolve looks up the server's entity-to-bytes
 * methods once and keeps them in shared static fields used by serialize and respawn. respawn
 * chooses the path from the string's prefix: the bytes method plus place, or fromYaml, which
 * spawns a fresh entity of the stored type and copies the saved state onto it. Either way, a
 * living entity that comes back with no health gets its maximum health. removeByUuid separately
 * deletes a logged entity by its id.
 */
package de.alrefen.universalprotect;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

/**
 * Snapshot and respawn support for entities.
 *
 * <p>Serialization uses the Bukkit unsafe entity serialization (NBT via
 * {@code UnsafeValues.serializeEntity}, resolved reflectively so it is simply
 * skipped where unavailable). If that fails, a YAML snapshot with the most
 * relevant state (type, name, health, equipment, age, villager trades) is
 * written instead. The stored string records the format:
 * {@code nbt:...} or {@code yml:...}.
 */
public final class EntitySerializer {

    private EntitySerializer() {}

    /**
     * The two method fields and the flag are written only inside the synchronized resolve, and
     * volatile makes their values visible to later calls on other threads.
     */
    private static volatile Method serializeMethod;
    private static volatile Method deserializeMethod;
    private static volatile boolean resolved;

    private static synchronized void resolve() {
        if (resolved) return;
        // The flag is set before the lookup runs, so a lookup that throws is never retried and
        // leaves both methods null.
        resolved = true;
        try {
            // Looked up reflectively so API versions without these methods
            // still work; a three-parameter deserializeEntity is preferred.
            for (Method m : UnsafeValues.class.getMethods()) {
                Class<?>[] p = m.getParameterTypes();
                // Any serializeEntity whose first parameter is an Entity is accepted; if several
                // match, the last one the loop reaches is kept.
                if (m.getName().equals("serializeEntity") && p.length >= 1 && p[0] == Entity.class)
                    serializeMethod = m;
                // A two-parameter match is taken only while nothing has been found yet, and a
                // three-parameter one always replaces it, so the three-parameter form wins
                // whatever order getMethods returns.
                if (m.getName().equals("deserializeEntity") && p.length >= 2
                        && p[0] == byte[].class && p[1] == World.class
                        && (deserializeMethod == null || p.length == 3))
                    deserializeMethod = m;
            }
        } catch (Throwable t) {
            // older API without these methods – YAML snapshots only
        }
    }

    /** Produces a storable snapshot, or null if nothing works. */
    public static String serialize(Entity e) {
        resolve();
        if (serializeMethod != null) {
            try {
                Class<?>[] p = serializeMethod.getParameterTypes();
                Object[] args = new Object[p.length];
                args[0] = e;
                for (int i = 1; i < p.length; i++) {
                    // remaining parameters: empty arrays, otherwise null
                    args[i] = p[i].isArray() ? Array.newInstance(p[i].getComponentType(), 0) : null;
                }
                byte[] bytes = (byte[]) serializeMethod.invoke(Bukkit.getUnsafe(), args);
                // A null or empty byte array also falls through to the YAML snapshot.
                if (bytes != null && bytes.length > 0) {
                    return "nbt:" + Base64.getEncoder().encodeToString(bytes);
                }
            } catch (Throwable ignored) {
                // fall back to the YAML snapshot
            }
        }
        try {
            // The YAML text is Base64-encoded as UTF-8 bytes, and null comes back only if the YAML
            // path also throws.
            return "yml:" + Base64.getEncoder().encodeToString(toYaml(e).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            return null;
        }
    }

    // --- YAML snapshot --------------------------------------------------------

    private static String toYaml(Entity e) {
        YamlConfiguration y = new YamlConfiguration();
        y.set("type", e.getType().name());

        Component name = e.customName();
        // The name is kept as Adventure Gson JSON so colors and formatting survive, and fromYaml
        // parses it back the same way.
        if (name != null) y.set("name", GsonComponentSerializer.gson().serialize(name));

        if (e instanceof LivingEntity le) {
            // Health is stored as at least 1.0, so an entity logged at 0 health respawns alive
            // with 1.
            y.set("health", Math.max(1.0, le.getHealth()));
            EntityEquipment eq = le.getEquipment();
            if (eq != null) {
                // ItemStack is ConfigurationSerializable, so YAML can store each slot and
                // getItemStack can rebuild it.
                y.set("eq.head", eq.getHelmet());
                y.set("eq.chest", eq.getChestplate());
                y.set("eq.legs", eq.getLeggings());
                y.set("eq.feet", eq.getBoots());
                y.set("eq.main", eq.getItemInMainHand());
                y.set("eq.off", eq.getItemInOffHand());
            }
        }
        if (e instanceof Ageable a) y.set("age", a.getAge());

        if (e instanceof Villager v) {
            // keyOf keeps only the key part without its namespace, for example "farmer" for
            // minecraft:farmer, and fromYaml's constant() resolves it by uppercasing.
            y.set("v.profession", keyOf(v.getProfession()));
            y.set("v.type", keyOf(v.getVillagerType()));
            y.set("v.level", v.getVillagerLevel());
            y.set("v.xp", v.getVillagerExperience());
            List<Map<String, Object>> recipes = new ArrayList<>();
            for (MerchantRecipe r : v.getRecipes()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("result", r.getResult());
                m.put("ingredients", new ArrayList<>(r.getIngredients()));
                m.put("uses", r.getUses());
                m.put("maxUses", r.getMaxUses());
                m.put("xpReward", r.hasExperienceReward());
                m.put("villagerXp", r.getVillagerExperience());
                // The float multiplier is widened to double before storing, and the reader accepts
                // any Number and converts it back with floatValue.
                m.put("mult", (double) r.getPriceMultiplier());
                recipes.add(m);
            }
            y.set("v.recipes", recipes);
        }
        return y.saveToString();
    }

    /**
     * Returns null for values that are not Keyed or whose key lookup throws, and setting null
     * leaves the YAML key unset.
     */
    private static String keyOf(Object keyed) {
        try {
            return ((Keyed) keyed).getKey().getKey();
        } catch (Throwable t) {
            return null;
        }
    }

    // --- Respawn ---------------------------------------------------------------

    /**
     * Recreates the snapshot at the given location. Returns the entity or null
     * if the snapshot is invalid/unsupported.
     */
    public static Entity respawn(World world, double x, double y, double z, String data) {
        // Unknown prefixes and a missing deserialize method both leave result null.
        if (data == null) return null;
        Location loc = new Location(world, x, y, z);
        Entity result = null;
        try {
            if (data.startsWith("nbt:")) {
                resolve();
                if (deserializeMethod != null) {
                    // Both prefixes, "nbt:" and "yml:", are four characters long, so substring(4)
                    // removes either one.
                    byte[] bytes = Base64.getDecoder().decode(data.substring(4));
                    Object[] args = deserializeMethod.getParameterCount() == 3
                            ? new Object[]{bytes, world, Boolean.TRUE}
                            : new Object[]{bytes, world};
                    Entity ent = (Entity) deserializeMethod.invoke(Bukkit.getUnsafe(), args);
                    result = place(ent, world, loc);
                }
            } else if (data.startsWith("yml:")) {
                result = fromYaml(new String(Base64.getDecoder().decode(data.substring(4)), StandardCharsets.UTF_8), loc);
            }
        } catch (Throwable t) {
            return null;
        }
        // This runs for both formats; a byte snapshot can carry 0 health, which would leave the
        // entity dead, so it is reset to the maximum.
        if (result instanceof LivingEntity le && le.getHealth() <= 0) {
            try {
                le.setHealth(maxHealth(le));
            } catch (Throwable ignored) {
            }
        }
        return result;
    }

    /** Places a deserialized entity at the location and returns it. */
    private static Entity place(Entity ent, World world, Location loc) throws Exception {
        // Prefers Entity.spawnAt(Location); if that method is absent it uses World.addEntity, and
        // if that is absent too its NoSuchMethodException reaches respawn's catch.
        if (ent == null) return null;
        try {
            // spawnAt where available, otherwise World#addEntity
            Method spawnAt = Entity.class.getMethod("spawnAt", Location.class);
            spawnAt.invoke(ent, loc);
        } catch (NoSuchMethodException nsme) {
            Method add = World.class.getMethod("addEntity", Entity.class);
            add.invoke(world, ent);
        }
        return ent;
    }

    /**
     * The entity is spawned first with default state, and each stored field then overwrites it, so
     * any key missing from the YAML leaves that default in place.
     */
    private static Entity fromYaml(String yaml, Location loc) throws Exception {
        YamlConfiguration y = new YamlConfiguration();
        y.loadFromString(yaml);
        EntityType type = EntityType.valueOf(y.getString("type", ""));
        Entity e = loc.getWorld().spawnEntity(loc, type);

        String name = y.getString("name");
        if (name != null) e.customName(GsonComponentSerializer.gson().deserialize(name));

        if (e instanceof LivingEntity le) {
            if (y.isSet("health")) {
                try {
                    // Stored health is capped at the current maximum; for example 30 on an entity
                    // with maximum 20 gives 20.
                    le.setHealth(Math.min(maxHealth(le), y.getDouble("health")));
                } catch (Throwable ignored) {
                }
            }
            EntityEquipment eq = le.getEquipment();
            if (eq != null) {
                // getItemStack returns null for an unset slot, which clears that slot on the new
                // entity.
                eq.setHelmet(y.getItemStack("eq.head"));
                eq.setChestplate(y.getItemStack("eq.chest"));
                eq.setLeggings(y.getItemStack("eq.legs"));
                eq.setBoots(y.getItemStack("eq.feet"));
                eq.setItemInMainHand(y.getItemStack("eq.main"));
                eq.setItemInOffHand(y.getItemStack("eq.off"));
            }
        }
        if (e instanceof Ageable a && y.isSet("age")) a.setAge(y.getInt("age"));

        // toYaml always writes v.level for villagers, so its presence marks that the villager
        // block was saved.
        if (e instanceof Villager v && y.isSet("v.level")) {
            Object prof = constant(Villager.Profession.class, y.getString("v.profession"));
            Object vt = constant(Villager.Type.class, y.getString("v.type"));
            if (prof != null) v.setProfession((Villager.Profession) prof);
            if (vt != null) v.setVillagerType((Villager.Type) vt);
            // The level is at least 1, so a missing or 0 value becomes 1.
            v.setVillagerLevel(Math.max(1, y.getInt("v.level", 1)));
            v.setVillagerExperience(y.getInt("v.xp", 0));
            List<MerchantRecipe> recipes = new ArrayList<>();
            List<?> raw = y.getList("v.recipes");
            if (raw != null) {
                for (Object o : raw) {
                    if (!(o instanceof Map<?, ?> m)) continue;
                    ItemStack result = (ItemStack) m.get("result");
                    if (result == null) continue;
                    // num turns missing or non-numeric values into 0, maxUses is kept at least 1,
                    // and a missing multiplier becomes 0.
                    MerchantRecipe r = new MerchantRecipe(result, num(m.get("uses")),
                            Math.max(1, num(m.get("maxUses"))),
                            Boolean.TRUE.equals(m.get("xpReward")),
                            num(m.get("villagerXp")),
                            m.get("mult") instanceof Number n ? n.floatValue() : 0f);
                    List<ItemStack> ingredients = new ArrayList<>();
                    if (m.get("ingredients") instanceof List<?> l) {
                        // List entries that are not ItemStacks are skipped, not treated as errors.
                        for (Object i : l) if (i instanceof ItemStack is) ingredients.add(is);
                    }
                    r.setIngredients(ingredients);
                    recipes.add(r);
                }
            }
            // This replaces the villager's generated trades even when the list is empty.
            v.setRecipes(recipes);
        }
        return e;
    }

    private static int num(Object o) {
        // YAML can load integers as Integer or Long and numbers as Double, so any Number is
        // accepted and truncated with intValue.
        return o instanceof Number n ? n.intValue() : 0;
    }

    private static Object constant(Class<?> cls, String key) {
        if (key == null) return null;
        try {
            // Reads a public static field named by the uppercased key, for example "farmer" gives
            // Profession.FARMER; any failed lookup returns null and leaves the villager's value
            // unchanged.
            return cls.getField(key.toUpperCase(Locale.ROOT)).get(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Loads the chunk at the given position and removes the entity with the
     * given UUID unless it is a player. Returns whether it was removed.
     */
    public static boolean removeByUuid(World world, int x, int z, String uuid) {
        try {
            // The shift turns block coordinates into chunk coordinates and rounds down, so x = 33
            // gives chunk 2 and x = -1 gives chunk -1.
            world.getChunkAt(x >> 4, z >> 4); // load the chunk so the entity can be found
            // A malformed UUID string throws IllegalArgumentException, which the catch turns into
            // false.
            Entity e = Bukkit.getEntity(UUID.fromString(uuid));
            if (e == null || e instanceof Player) return false;
            e.remove();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Uses the MAX_HEALTH attribute value, or the current health (at least 1) when the entity has
     * no such attribute.
     */
    private static double maxHealth(LivingEntity le) {
        AttributeInstance a = le.getAttribute(Attribute.MAX_HEALTH);
        return a != null ? a.getValue() : Math.max(1, le.getHealth());
    }
}
