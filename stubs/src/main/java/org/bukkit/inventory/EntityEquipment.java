/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

/** What a living entity wears and holds. */
public class EntityEquipment {
    private final Map<EquipmentSlot, ItemStack> slots = new EnumMap<>(EquipmentSlot.class);

    private ItemStack get(EquipmentSlot s) {
        ItemStack i = slots.get(s);
        return i == null ? new ItemStack(org.bukkit.Material.AIR, 0) : i.clone();
    }

    private void put(EquipmentSlot s, ItemStack i) {
        if (i == null || i.isEmpty()) slots.remove(s);
        else slots.put(s, i.clone());
    }

    public ItemStack getHelmet() { return get(EquipmentSlot.HEAD); }
    public ItemStack getChestplate() { return get(EquipmentSlot.CHEST); }
    public ItemStack getLeggings() { return get(EquipmentSlot.LEGS); }
    public ItemStack getBoots() { return get(EquipmentSlot.FEET); }
    public ItemStack getItemInMainHand() { return get(EquipmentSlot.HAND); }
    public ItemStack getItemInOffHand() { return get(EquipmentSlot.OFF_HAND); }
    public void setHelmet(ItemStack i) { put(EquipmentSlot.HEAD, i); }
    public void setChestplate(ItemStack i) { put(EquipmentSlot.CHEST, i); }
    public void setLeggings(ItemStack i) { put(EquipmentSlot.LEGS, i); }
    public void setBoots(ItemStack i) { put(EquipmentSlot.FEET, i); }
    public void setItemInMainHand(ItemStack i) { put(EquipmentSlot.HAND, i); }
    public void setItemInOffHand(ItemStack i) { put(EquipmentSlot.OFF_HAND, i); }
}
