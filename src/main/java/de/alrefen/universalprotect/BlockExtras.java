/*
 * Turns the contents of a container or the text of a sign into a single string and writes such a
 * string back into a block. capture() builds a payload from a block snapshot. apply() later reads
 * the payload, checks its kind, and rebuilds the state before forcing an update. Container
 * payloads keep an "inv:" marker outside the compressed part, while sign payloads carry their
 * "sign:" marker inside it. That is why apply() tests for "inv:" before decompressing. Any
 * exception in either direction is swallowed and leaves nothing captured or nothing changed.
 */
package de.alrefen.universalprotect;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.DyeColor;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Picks up what a block is actually made of once the material is not enough: sign text and
 * everything a container holds, so it can be put back later.
 *
 * Format: container  ->  inv:<gzip+base64 of the base64 of an ItemStack[] as YAML>
 *         sign       ->  gzip+base64 of sign:<waxed>;<color>,<glowing>,<4 lines as base64 json> per side
 */
public final class BlockExtras {

    private BlockExtras() {
    }

    /** everything of this block that is more than its material; null when nothing is */
    public static String capture(BlockState state) {
        try {
            if (state instanceof Container container) {
                ItemStack[] items = container.getSnapshotInventory().getContents();
                boolean empty = true;
                // A container whose slots are all null or air is treated as having no extra data,
                // so nothing is stored for it.
                for (ItemStack item : items) if (item != null && !item.getType().isAir()) {
                    empty = false;
                    break;
                }
                if (empty) return null;
                YamlConfiguration config = new YamlConfiguration();
                // The whole array, including null slots, is written under "items" so slot
                // positions survive the round trip.
                config.set("items", items);
                // The YAML text is base64-encoded and then gzipped and base64-encoded again, so
                // apply() has to decode in two steps.
                return "inv:" + compress(Base64.getEncoder().encodeToString(
                        config.saveToString().getBytes(StandardCharsets.UTF_8)));
            }
            if (state instanceof Sign sign) {
                StringBuilder sb = new StringBuilder("sign:").append(sign.isWaxed());
                for (Side side : Side.values()) {
                    SignSide ss = sign.getSide(side);
                    // A null color is written as an empty field; apply() then leaves the color
                    // untouched.
                    sb.append(';').append(ss.getColor() == null ? "" : ss.getColor().name())
                            .append(',').append(ss.isGlowingText());
                    List<Component> lines = ss.lines();
                    // Exactly four line fields are always written per side, padding with empty
                    // components. This keeps the field positions fixed for apply().
                    for (int i = 0; i < 4; i++) {
                        // Each line is stored as base64 of its JSON form, so commas and semicolons
                        // inside sign text cannot break the field split.
                        Component line = i < lines.size() ? lines.get(i) : Component.empty();
                        sb.append(',').append(Base64.getEncoder().encodeToString(
                                GsonComponentSerializer.gson().serialize(line).getBytes(StandardCharsets.UTF_8)));
                    }
                }
                return compress(sb.toString());
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** put data captured by {@link #capture(BlockState)} back into the block; failures are ignored */
    public static void apply(Block block, String extra) {
        if (extra == null || extra.isEmpty()) return;
        try {
            BlockState state = block.getState();
            if (extra.startsWith("inv:")) {
                if (!(state instanceof Container container)) return;
                String decoded = decompress(extra.substring(4));
                String serializedStr = new String(Base64.getDecoder().decode(decoded), StandardCharsets.UTF_8);
                YamlConfiguration config = new YamlConfiguration();
                config.loadFromString(serializedStr);
                List<?> list = config.getList("items");
                if (list == null) return;
                // Restoring never writes more slots than the current container has. For example,
                // 54 stored entries into a 27-slot chest fill only the first 27.
                int size = container.getSnapshotInventory().getSize();
                ItemStack[] arr = new ItemStack[Math.min(size, list.size())];
                for (int i = 0; i < arr.length; i++) {
                    // Entries that did not load back as ItemStack, such as empty slots, become
                    // null, which clears those slots.
                    arr[i] = list.get(i) instanceof ItemStack is ? is : null;
                }
                container.getSnapshotInventory().setContents(arr);
                // The update is forced without physics, so the state is written even if the block
                // type changed and neighbours are not updated.
                state.update(true, false);
                return;
            }
            // Input that is not valid base64 or gzip comes back unchanged, so an uncompressed
            // "sign:..." string is still accepted below.
            String decExtra = decompress(extra);
            if (decExtra != null && decExtra.startsWith("sign:") && state instanceof Sign sign) {
                // The limit -1 keeps trailing empty fields, so an empty color field at the end is
                // not lost.
                String[] parts = decExtra.substring(5).split(";", -1);
                sign.setWaxed(Boolean.parseBoolean(parts[0]));
                Side[] sides = Side.values();
                // Sides are read in Side.values() order, the same order capture() wrote them.
                // Fields for missing sides are skipped rather than failing.
                for (int i = 0; i < sides.length && i + 1 < parts.length; i++) {
                    String[] f = parts[i + 1].split(",", -1);
                    SignSide ss = sign.getSide(sides[i]);
                    if (!f[0].isEmpty()) ss.setColor(DyeColor.valueOf(f[0]));
                    ss.setGlowingText(Boolean.parseBoolean(f[1]));
                    // The line loop stops at whichever ends first: four lines or the fields
                    // present after color and glow.
                    for (int l = 0; l < 4 && l + 2 < f.length; l++) {
                        ss.line(l, GsonComponentSerializer.gson().deserialize(
                                new String(Base64.getDecoder().decode(f[l + 2]), StandardCharsets.UTF_8)));
                    }
                }
                state.update(true, false);
            }
        } catch (Exception ignored) {
        }
    }

    private static String compress(String str) {
        try {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                    gzip.write(str.getBytes(StandardCharsets.UTF_8));
                }
                return Base64.getEncoder()
                        .encodeToString(out.toByteArray());
            }
        } catch (Exception e) {
            // If compression fails, the plain string is stored instead, and decompress() later
            // passes it through unchanged.
            return str;
        }
    }

    /** reverses {@link #compress(String)}; input that is not compressed comes back unchanged */
    private static String decompress(String str) {
        try {
            byte[] bytes = Base64.getDecoder().decode(str);
            try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes));
                 BufferedReader br = new BufferedReader(new InputStreamReader(gzip, StandardCharsets.UTF_8))) {
                StringBuilder outStr = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine() drops line breaks. This is harmless here because neither payload
                    // built by capture() contains any.
                    outStr.append(line);
                }
                return outStr.toString();
            }
        } catch (Exception e) {
            return str;
        }
    }
}
