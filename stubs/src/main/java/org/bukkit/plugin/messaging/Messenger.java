/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.plugin.messaging;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Plugin-message channels: who may send on which channel, and who listens on which. */
public class Messenger {
    private record In(Plugin plugin, String channel, PluginMessageListener listener) {
    }

    private record Out(Plugin plugin, String channel) {
    }

    private final List<In> incoming = new ArrayList<>();
    private final List<Out> outgoing = new ArrayList<>();

    public synchronized void registerIncomingPluginChannel(Plugin p, String channel, PluginMessageListener l) {
        incoming.add(new In(p, channel, l));
    }

    public synchronized void registerOutgoingPluginChannel(Plugin p, String channel) {
        outgoing.add(new Out(p, channel));
    }

    public synchronized void unregisterIncomingPluginChannel(Plugin p) {
        incoming.removeIf(i -> i.plugin == p);
    }

    public synchronized void unregisterOutgoingPluginChannel(Plugin p) {
        outgoing.removeIf(o -> o.plugin == p);
    }

    public synchronized boolean isOutgoingChannelRegistered(Plugin p, String channel) {
        return outgoing.contains(new Out(p, channel));
    }

    /** Hands a message a client sent to every listener of the channel; true if any listened. */
    public boolean dispatchIncomingMessage(Player from, String channel, byte[] message) {
        List<In> l;
        synchronized (this) {
            l = new ArrayList<>(incoming);
        }
        boolean any = false;
        for (In i : l) {
            if (i.channel.equals(channel)) {
                i.listener.onPluginMessageReceived(channel, from, message);
                any = true;
            }
        }
        return any;
    }
}
