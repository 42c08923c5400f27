/*
 * Wraps one stored LogRow and exposes its fields as typed values, with subclasses per kind of
 * entry that parse the row's data string into a Material, BlockData, EntityType, amount, message
 * or name change. getActionId maps the raw action through Actions.cpId, and getActionString turns
 * that numeric id back into a word. Parsing failures yield null rather than exceptions.
 */
package de.alrefen.universalprotect.api;

import de.alrefen.universalprotect.Actions;
import de.alrefen.universalprotect.LogRow;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;

/** Typed access to one result row. */
public class LogResult {

    protected final LogRow row;

    protected LogResult(LogRow row) { this.row = row; }

    public String getPlayer() { return row.player(); }
    public long getTimestamp() { return row.time(); }
    public int getX() { return row.x(); }
    public int getY() { return row.y(); }
    public int getZ() { return row.z(); }
    public String worldName() { return row.world(); }
    public int getActionId() { return Actions.cpId(row.action()); }
    public boolean isRolledBack() { return row.rolledBack(); }
    public String getUuid() { return row.uuid(); }
    public LogRow getRow() { return row; }

    /** The action as a word ("click", "kill", "add" / "remove", "chat", ...). */
    public String getActionString() {
        // Ids 4 and 8 each cover two raw actions, so the raw action picks the word; id 11 and any
        // unlisted id return the raw action unchanged.
        return switch (getActionId()) {
            case 0 -> "break";
            case 1 -> "place";
            case 2 -> "click";
            case 3 -> "kill";
            case 4 -> "put".equals(row.action()) ? "add" : "remove";
            case 6 -> "chat";
            case 7 -> "command";
            case 8 -> "join".equals(row.action()) ? "login" : "logout";
            case 9 -> "username";
            case 10 -> "sign";
            case 11 -> row.action();
            case 13 -> "spawn";
            default -> row.action();
        };
    }

    static Material material(String data) {
        if (data == null) return null;
        // Cuts the data at the first '[' or space, so "minecraft:iron_door[half=lower]" is matched
        // as "minecraft:iron_door"; an unknown name gives null.
        return Material.matchMaterial(data.split("[\\[ ]", 2)[0]);
    }

    /**
     * A stored amount of 0 or less is reported as 1.
     */
    static int amountOf(LogRow r) { return Math.max(1, r.amount()); }

    public static class BlockResult extends LogResult {
        public BlockResult(LogRow row) { super(row); }
        public Material getType() { return material(row.data()); }
        /** The stored block data string ("minecraft:iron_door[half=lower,...]") rebuilt as BlockData;
         *  null if it cannot be parsed. */
        public BlockData getBlockData() {
            // The catch turns unparseable or null data into null instead of an exception.
            try { return Bukkit.createBlockData(row.data()); } catch (Exception e) { return null; }
        }
    }

    public static class EntityResult extends LogResult {
        public EntityResult(LogRow row) { super(row); }
        public EntityType getEntityType() {
            // Uses the part before the first colon, upper-cased, e.g. "zombie:..." gives ZOMBIE;
            // null data or an unknown name ends in the catch and returns null.
            try { return EntityType.valueOf(row.data().split(":")[0].toUpperCase(Locale.ROOT)); }
            catch (Exception e) { return null; }
        }
    }

    public static class ItemResult extends LogResult {
        public ItemResult(LogRow row) { super(row); }
        public Material getType() { return material(row.data()); }
        public int getAmount() { return amountOf(row); }
    }

    public static class ContainerResult extends ItemResult {
        public ContainerResult(LogRow row) { super(row); }
        /**
         * Container entries count as added only for the raw action "put"; every other action reads
         * as removed.
         */
        public boolean isAdded() { return "put".equals(row.action()); }
    }

    public static class InventoryResult extends ItemResult {
        public InventoryResult(LogRow row) { super(row); }
        /**
         * Inventory entries use "inv_add" instead, so the two isAdded checks are not
         * interchangeable.
         */
        public boolean isAdded() { return "inv_add".equals(row.action()); }
    }

    public static class MessageResult extends LogResult {
        public MessageResult(LogRow row) { super(row); }
        public String getMessage() { return row.data(); }
    }

    public static class SignResult extends MessageResult {
        public SignResult(LogRow row) { super(row); }
    }

    public static class SessionResult extends LogResult {
        public SessionResult(LogRow row) { super(row); }
        public boolean isLogin() { return "join".equals(row.action()); }
    }

    public static class UsernameResult extends LogResult {
        public UsernameResult(LogRow row) { super(row); }
        /** "oldName -> newName" as stored. */
        public String getChange() { return row.data(); }
        /**
         * For "Alex -> Sam" this gives "Alex"; without the separator the whole string is returned.
         */
        public String getOldName() { return row.data() == null ? null : row.data().split(" -> ")[0]; }
        public String getNewName() {
            if (row.data() == null) return null;
            String[] p = row.data().split(" -> ");
            // Without a separator the single part is returned, so old and new name are then equal.
            return p.length > 1 ? p[1] : p[0];
        }
    }
}
