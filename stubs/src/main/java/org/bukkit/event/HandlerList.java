/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event class, kept in priority order. */
public class HandlerList {
    private final List<RegisteredListener> listeners = new ArrayList<>();
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public synchronized void register(RegisteredListener l) {
        listeners.add(l);
        listeners.sort(Comparator.comparing(RegisteredListener::getPriority));
        baked = listeners.toArray(new RegisteredListener[0]);
    }

    public synchronized void unregister(Plugin p) {
        listeners.removeIf(l -> l.getPlugin() == p);
        baked = listeners.toArray(new RegisteredListener[0]);
    }

    public RegisteredListener[] getRegisteredListeners() { return baked; }
}
