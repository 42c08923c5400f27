/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.entity;

import java.util.HexFormat;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/** An online player: what it is sent is printed as {@code [name] text}. */
public class Player extends HumanEntity implements CommandSender, InventoryHolder {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory enderChest = new Inventory(27, this, InventoryType.ENDER_CHEST);
    private final java.util.Map<String, Boolean> permissions = new java.util.concurrent.ConcurrentHashMap<>();
    private boolean op;
    private boolean online = true;

    public Player(String name, UUID uuid, Location location) {
        super(EntityType.PLAYER, location, uuid);
        this.name = name;
    }

    @Override public String getName() { return name; }
    public void setOp(boolean op) { this.op = op; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    @Override public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        // An operator passes every check here, even one set to false; on Bukkit an explicit
        // setting wins over op status, and op only fills in permissions whose default allows ops.
        return op || (set != null ? set : Bukkit.getServer().getPluginManager().permissionDefault(permission, false));
    }

    /** What a permissions plug-in would grant or deny. */
    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }

    @Override public void sendMessage(String text) { Bukkit.getServer().print("[" + name + "] " + text); }
    @Override public void sendMessage(Component text) { sendMessage(PlainTextComponentSerializer.plainText().serialize(text)); }

    public void sendBlockChange(Location l, BlockData data) {
        sendMessage("(block change " + l.getWorld().getName() + " " + l.getBlockX() + " " + l.getBlockY() + " "
                + l.getBlockZ() + " -> " + data.getAsString() + ")");
    }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!Bukkit.getServer().getMessenger().isOutgoingChannelRegistered(source, channel))
            throw new IllegalArgumentException("Channel not registered: " + channel);
        sendMessage("(plugin message " + channel + " " + HexFormat.of().formatHex(message) + ")");
    }
}
