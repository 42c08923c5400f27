/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;

/** A material and an amount. */
public class ItemStack implements Cloneable, ConfigurationSerializable {
    private static final int MAGIC = 0x55504953;
    private Material type;
    private int amount;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type);
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int a) { amount = a; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }
    public boolean isSimilar(ItemStack o) { return o != null && o.type == type; }

    /**
     * The bytes use this stub's own layout of a header int, the material name and the amount, not
     * the compressed NBT that Paper writes, so neither can read the other's output.
     */
    public byte[] serializeAsBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeUTF(type.name());
            out.writeInt(amount);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != MAGIC) throw new IllegalArgumentException("Not an item");
            return new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type.name());
        if (amount != 1) m.put("amount", amount);
        return m;
    }

    public static ItemStack deserialize(Map<String, Object> m) {
        Object a = m.get("amount");
        return new ItemStack(Material.valueOf(String.valueOf(m.get("type"))), a instanceof Number n ? n.intValue() : 1);
    }

    @Override
    public ItemStack clone() { return new ItemStack(type, amount); }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack s && s.type == type && s.amount == amount; }

    @Override
    public int hashCode() { return type.hashCode() * 31 + amount; }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + "}"; }
}
