/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class MerchantRecipe {
    private final ItemStack result;
    private final int uses, maxUses, villagerXp;
    private final boolean xpReward;
    private final float mult;
    private List<ItemStack> ingredients = new ArrayList<>();

    public MerchantRecipe(ItemStack result, int uses, int maxUses, boolean xpReward, int villagerXp, float mult) {
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.xpReward = xpReward;
        this.villagerXp = villagerXp;
        this.mult = mult;
    }

    public ItemStack getResult() { return result; }
    public List<ItemStack> getIngredients() { return new ArrayList<>(ingredients); }
    public void setIngredients(List<ItemStack> l) { ingredients = new ArrayList<>(l); }
    /**
     * Any number of ingredients is accepted, while Bukkit's addIngredient throws an
     * IllegalStateException once two are set.
     */
    public void addIngredient(ItemStack i) { ingredients.add(i); }
    public int getUses() { return uses; }
    public int getMaxUses() { return maxUses; }
    public boolean hasExperienceReward() { return xpReward; }
    public int getVillagerExperience() { return villagerXp; }
    public float getPriceMultiplier() { return mult; }
}
