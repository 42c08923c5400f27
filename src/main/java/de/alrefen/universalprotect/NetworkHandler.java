/*
 * Lets a client-side mod register over the handshake channel and then receive lookup results as
 * binary packets on the data channel. register() must run first so that handshakes reach
 * onPluginMessageReceived. A handshake from a permitted player puts the player's UUID into a
 * concurrent set and gets a one-boolean reply. sendResults checks that set and the networking
 * setting, then schedules a server task that encodes each row with packet() and sends it.
 * unregister() and forget() remove entries, so an affected player must handshake again.
 */
package de.alrefen.universalprotect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.jetbrains.annotations.NotNull;

/**
 * The {@code coreprotect:handshake} / {@code coreprotect:data} plugin-message
 * channels. A player with the networking permission must first register
 * through the handshake before any data is sent. Data is only sent while
 * networking is enabled in the config ({@code networking.enabled}).
 */
public final class NetworkHandler implements PluginMessageListener {

    /**
     * This is the only incoming channel this class registers, and the acknowledgement is sent back
     * on it.
     */
    public static final String HANDSHAKE = "coreprotect:handshake";
    /**
     * This channel is outgoing only and carries the packets built by packet().
     */
    public static final String DATA = "coreprotect:data";

    private final UniversalProtect plugin;
    /**
     * This is a concurrent key set, so entries can be added, removed and checked from different
     * threads without extra locking.
     */
    private final Set<UUID> registered = ConcurrentHashMap.newKeySet();

    public NetworkHandler(UniversalProtect plugin) {
        this.plugin = plugin;
    }

    /**
     * Until this runs, no handshake is received and sendPluginMessage cannot use either channel.
     */
    public void register() {
        Messenger m = plugin.getServer().getMessenger();
        m.registerIncomingPluginChannel(plugin, HANDSHAKE, this);
        m.registerOutgoingPluginChannel(plugin, HANDSHAKE);
        m.registerOutgoingPluginChannel(plugin, DATA);
    }

    /**
     * Clearing the set means that after a later register() every client has to handshake again.
     */
    public void unregister() {
        Messenger m = plugin.getServer().getMessenger();
        m.unregisterIncomingPluginChannel(plugin);
        m.unregisterOutgoingPluginChannel(plugin);
        registered.clear();
    }

    /**
     * After this call, sendResults sends nothing to the player until the player completes a new
     * handshake.
     */
    public void forget(UUID id) {
        registered.remove(id);
    }

    /**
     * Either permission is enough, and it is checked only when a handshake arrives.
     */
    private static boolean allowed(Player p) {
        return p.hasPermission("universalprotect.networking") || p.hasPermission("coreprotect.networking");
    }

    @Override
    public void onPluginMessageReceived(@NotNull String channel, @NotNull Player sender, byte[] message) {
        // Messages on other channels, or from players without permission, are dropped without any
        // reply.
        if (!HANDSHAKE.equals(channel) || !allowed(sender)) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            String modVersion = in.readUTF(); // remote mod version
            String modId = in.readUTF();      // mod identifier
            int protocol = in.readInt();      // protocol version
            registered.add(sender.getUniqueId());
            plugin.getLogger().fine(sender.getName() + " registered networking client " + modId + " "
                    + modVersion + " (protocol " + protocol + ")");
            // Acknowledge with a single boolean.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bos)) {
                out.writeBoolean(true);
            }
            sender.sendPluginMessage(plugin, HANDSHAKE, bos.toByteArray());
        } catch (IOException ignored) {
        }
    }

    /** Streams lookup results to a registered client, capped at 200 packets. */
    public void sendResults(Player player, List<LogRow> rows) {
        // Both checks run when the method is called, and if either fails nothing is scheduled.
        if (!plugin.settings().networking() || !registered.contains(player.getUniqueId())) {
            return;
        }
        final int max = 200;
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The player may have logged off before the scheduled task runs.
            if (!player.isOnline()) {
                return;
            }
            int sent = 0;
            for (LogRow r : rows) {
                // The check uses the value before the increment, so rows 1 to 200 pass with sent
                // at 0 to 199, and the 201st row sees 200 and stops the loop. A row whose encoding
                // fails still counts toward the cap.
                if (sent++ >= max) {
                    break;
                }
                try {
                    player.sendPluginMessage(plugin, DATA, packet(r));
                } catch (IOException ignored) {
                }
            }
        });
    }

    /** Builds one data packet (type id + time + type fields). */
    private static byte[] packet(LogRow r) throws IOException {
        // Every packet starts with an int type id (1 to 4) and the long row time, followed by
        // fields that depend on the type.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bos)) {
            // Null fields become empty strings, because writeUTF throws on a null string.
            String a = r.action() == null ? "" : r.action();
            String user = r.player() == null ? "" : r.player();
            String world = r.world() == null ? "" : r.world();
            String target = r.data() == null ? "" : r.data();
            // An action in this set gets the selector FIRST and a true add flag, and any other
            // action gets SECOND.
            boolean add = "placed".equals(a) || "put".equals(a) || "inv_add".equals(a)
                    || "spawn".equals(a) || Actions.ITEM_ADD.contains(a);
            String selector = add ? "FIRST" : "SECOND";

            // If an action is in both sets, the block branch wins and the target is cleaned as a
            // block name, not as an item material.
            if (Actions.BLOCK.contains(a) || Actions.CONTAINER.contains(a)) {
                out.writeInt(1);
                out.writeLong(r.time());
                out.writeUTF(selector);
                out.writeUTF(user);
                out.writeUTF(Actions.BLOCK.contains(a) ? Msg.cleanBlock(target) : ItemSerializer.materialOf(target));
                // An amount of 0 or below is sent as 1.
                out.writeInt(Math.max(1, r.amount()));
                out.writeInt(r.x());
                out.writeInt(r.y());
                out.writeInt(r.z());
                out.writeUTF(world);
                out.writeBoolean(r.rolledBack());
                out.writeBoolean(Actions.CONTAINER.contains(a));
                out.writeBoolean(add);
            } else if (Actions.TEXT.contains(a)) {
                out.writeInt(3);
                out.writeLong(r.time());
                out.writeUTF(user);
                out.writeUTF(target);
                out.writeBoolean("sign".equals(a));
                out.writeInt(r.x());
                out.writeInt(r.y());
                out.writeInt(r.z());
                out.writeUTF(world);
            } else if ("join".equals(a) || "quit".equals(a) || "username".equals(a)) {
                out.writeInt(4);
                out.writeLong(r.time());
                out.writeUTF(user);
                // "join" is sent as "login" and "quit" as "logout", while "username" sends the
                // row's data field.
                out.writeUTF("join".equals(a) ? "login" : "quit".equals(a) ? "logout" : target);
            } else {
                // Any action not matched above, including an empty one, is sent as type 2 with a
                // lowercased material name.
                out.writeInt(2);
                out.writeLong(r.time());
                out.writeUTF(selector);
                out.writeUTF(user);
                out.writeUTF(ItemSerializer.materialOf(target).toLowerCase());
                out.writeInt(Math.max(1, r.amount()));
                out.writeInt(r.x());
                out.writeInt(r.y());
                out.writeInt(r.z());
                out.writeUTF(world);
            }
        }
        return bos.toByteArray();
    }
}
