/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

/**
 * Entity snapshots in the stand-in's own plain encoding: key=value lines of what its entity classes hold
 * (type, uuid, facing, custom name, health, equipment, age, villager trades, frame contents).
 */
public final class UnsafeValues {
    private static final String[] SLOTS = {"head", "chest", "legs", "feet", "main", "off"};

    public byte[] serializeEntity(Entity e) {
        Properties p = new Properties();
        p.setProperty("type", e.getType().name());
        p.setProperty("uuid", e.getUniqueId().toString());
        p.setProperty("facing", e.getFacing().name());
        if (e.customName() != null) p.setProperty("name", GsonComponentSerializer.gson().serialize(e.customName()));
        if (e instanceof LivingEntity le) {
            p.setProperty("health", String.valueOf(le.getHealth()));
            p.setProperty("maxHealth", String.valueOf(le.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue()));
            EntityEquipment q = le.getEquipment();
            ItemStack[] worn = {q.getHelmet(), q.getChestplate(), q.getLeggings(), q.getBoots(), q.getItemInMainHand(), q.getItemInOffHand()};
            for (int i = 0; i < SLOTS.length; i++) if (!worn[i].isEmpty()) p.setProperty("eq." + SLOTS[i], item(worn[i]));
        }
        if (e instanceof Ageable a) p.setProperty("age", String.valueOf(a.getAge()));
        if (e instanceof Villager v) {
            p.setProperty("profession", v.getProfession().getKey().getKey());
            p.setProperty("villagerType", v.getVillagerType().getKey().getKey());
            p.setProperty("level", String.valueOf(v.getVillagerLevel()));
            p.setProperty("xp", String.valueOf(v.getVillagerExperience()));
            List<MerchantRecipe> rs = v.getRecipes();
            for (int i = 0; i < rs.size(); i++) {
                MerchantRecipe r = rs.get(i);
                List<String> in = new ArrayList<>();
                for (ItemStack s : r.getIngredients()) in.add(item(s));
                // A recipe line keeps result, uses, max uses, the experience flag, villager
                // experience, price multiplier and ingredients; the demand and special price that
                // Bukkit recipes carry are not written.
                p.setProperty("recipe." + i, String.join("|", item(r.getResult()), String.valueOf(r.getUses()),
                        String.valueOf(r.getMaxUses()), String.valueOf(r.hasExperienceReward()),
                        String.valueOf(r.getVillagerExperience()), String.valueOf(r.getPriceMultiplier()), String.join(",", in)));
            }
        }
        if (e instanceof ItemFrame f) {
            p.setProperty("frame.item", item(f.getItem()));
            p.setProperty("frame.rotation", f.getRotation().name());
            p.setProperty("frame.visible", String.valueOf(f.isVisible()));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            p.store(out, null);
        } catch (IOException x) {
            throw new UncheckedIOException(x);
        }
        return out.toByteArray();
    }

    /** An entity of the snapshot that is in no world until {@link Entity#spawnAt}; a new uuid unless preserveUuid. */
    public Entity deserializeEntity(byte[] data, World world, boolean preserveUuid) {
        Properties p = new Properties();
        try {
            p.load(new ByteArrayInputStream(data));
        } catch (IOException x) {
            throw new UncheckedIOException(x);
        }
        UUID id = preserveUuid ? UUID.fromString(p.getProperty("uuid")) : UUID.randomUUID();
        Entity e = World.newEntity(EntityType.valueOf(p.getProperty("type")), new Location(world, 0, 0, 0), id);
        e.setFacingDirection(BlockFace.valueOf(p.getProperty("facing")), true);
        if (p.getProperty("name") != null) e.customName(GsonComponentSerializer.gson().deserialize(p.getProperty("name")));
        if (e instanceof LivingEntity le) {
            le.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).setBaseValue(Double.parseDouble(p.getProperty("maxHealth")));
            le.setHealth(Double.parseDouble(p.getProperty("health")));
            EntityEquipment q = le.getEquipment();
            q.setHelmet(item(p.getProperty("eq.head")));
            q.setChestplate(item(p.getProperty("eq.chest")));
            q.setLeggings(item(p.getProperty("eq.legs")));
            q.setBoots(item(p.getProperty("eq.feet")));
            q.setItemInMainHand(item(p.getProperty("eq.main")));
            q.setItemInOffHand(item(p.getProperty("eq.off")));
        }
        if (e instanceof Ageable a) a.setAge(Integer.parseInt(p.getProperty("age")));
        if (e instanceof Villager v) {
            v.setProfession(constant(Villager.Profession.class, p.getProperty("profession")));
            v.setVillagerType(constant(Villager.Type.class, p.getProperty("villagerType")));
            v.setVillagerLevel(Integer.parseInt(p.getProperty("level")));
            v.setVillagerExperience(Integer.parseInt(p.getProperty("xp")));
            List<MerchantRecipe> rs = new ArrayList<>();
            for (int i = 0; p.getProperty("recipe." + i) != null; i++) {
                String[] f = p.getProperty("recipe." + i).split("\\|", -1);
                MerchantRecipe r = new MerchantRecipe(item(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                        Boolean.parseBoolean(f[3]), Integer.parseInt(f[4]), Float.parseFloat(f[5]));
                if (!f[6].isEmpty()) for (String s : f[6].split(",")) r.addIngredient(item(s));
                rs.add(r);
            }
            v.setRecipes(rs);
        }
        if (e instanceof ItemFrame f) {
            f.setItem(item(p.getProperty("frame.item")));
            f.setRotation(Rotation.valueOf(p.getProperty("frame.rotation")));
            f.setVisible(Boolean.parseBoolean(p.getProperty("frame.visible")));
        }
        return e;
    }

    /**
     * Keeps only material and amount, so an item's custom name, enchantments and other meta are
     * lost, unlike the full item data a Paper entity snapshot holds.
     */
    private static String item(ItemStack s) {
        return s.getType().name() + " " + s.getAmount();
    }

    private static ItemStack item(String s) {
        if (s == null) return null;
        String[] a = s.split(" ");
        return new ItemStack(Material.valueOf(a[0]), Integer.parseInt(a[1]));
    }

    private static <T> T constant(Class<T> cls, String key) {
        try {
            return cls.cast(cls.getField(key.toUpperCase(Locale.ROOT)).get(null));
        } catch (ReflectiveOperationException x) {
            throw new IllegalArgumentException("No " + cls.getSimpleName() + " " + key, x);
        }
    }
}
