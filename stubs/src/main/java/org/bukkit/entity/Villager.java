/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.MerchantRecipe;

public class Villager extends Animals {
    /** A profession, named by its key. */
    public static final class Profession implements Keyed {
        /**
         * Only NONE exists in this stub, while the Bukkit class offers every villager profession.
         */
        public static final Profession NONE = new Profession("none");
        private final NamespacedKey key;

        private Profession(String k) {
            key = NamespacedKey.minecraft(k);
        }

        @Override public NamespacedKey getKey() { return key; }
    }

    /** A biome type, named by its key. */
    public static final class Type implements Keyed {
        public static final Type PLAINS = new Type("plains");
        private final NamespacedKey key;

        private Type(String k) {
            key = NamespacedKey.minecraft(k);
        }

        @Override public NamespacedKey getKey() { return key; }
    }

    private Profession profession = Profession.NONE;
    private Type villagerType = Type.PLAINS;
    private int level = 1, xp;
    private List<MerchantRecipe> recipes = new ArrayList<>();

    public Villager(Location location, UUID uuid) {
        super(EntityType.VILLAGER, location, uuid);
    }

    public Profession getProfession() { return profession; }
    public void setProfession(Profession p) { profession = p; }
    public Type getVillagerType() { return villagerType; }
    public void setVillagerType(Type t) { villagerType = t; }
    public int getVillagerLevel() { return level; }
    /**
     * Any level is stored here, while Bukkit throws IllegalArgumentException for a level outside 1
     * to 5.
     */
    public void setVillagerLevel(int l) { level = l; }
    public int getVillagerExperience() { return xp; }
    public void setVillagerExperience(int x) { xp = x; }
    public List<MerchantRecipe> getRecipes() { return new ArrayList<>(recipes); }
    public void setRecipes(List<MerchantRecipe> r) { recipes = new ArrayList<>(r); }
}
