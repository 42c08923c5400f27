/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Plug-ins, their listeners (by the HandlerList of each event class) and the permission defaults of plugin.yml. */
public class PluginManager {
    private final List<Plugin> plugins = new ArrayList<>();
    private final Set<HandlerList> lists = ConcurrentHashMap.newKeySet();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    public void addPlugin(Plugin p) { plugins.add(p); }
    public Plugin getPlugin(String name) { return plugins.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }
    public void addPermission(String name, String def) { permissionDefaults.put(name, def); }

    /** The plugin.yml default of a permission for a player without it set: true, false, op or not op. */
    public boolean permissionDefault(String permission, boolean op) {
        // A permission with no default set counts as false here, while Bukkit gives a permission
        // that is not declared the op default, so an op would have it.
        String d = permissionDefaults.getOrDefault(permission, "false");
        return switch (d) {
            case "true" -> true;
            case "op" -> op;
            case "not op", "!op" -> !op;
            default -> false;
        };
    }

    /**
     * The plugin need not be enabled here, while Bukkit throws an IllegalPluginAccessException
     * when a disabled plugin registers a listener.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getDeclaredMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            HandlerList list = handlerList(m.getParameterTypes()[0]);
            lists.add(list);
            list.register(new RegisteredListener(listener, m, plugin, h.priority(), h.ignoreCancelled()));
        }
    }

    private static HandlerList handlerList(Class<?> c) {
        for (Class<?> k = c; k != null && k != Event.class; k = k.getSuperclass()) {
            try {
                Method m = k.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                // look further up
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No static getHandlerList in " + c.getName());
    }

    public void callEvent(Event event) {
        for (RegisteredListener l : event.getHandlers().getRegisteredListeners()) l.callEvent(event);
    }

    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin jp) || !jp.isEnabled()) return;
        try {
            jp.setEnabled(false);
        } finally {
            // Services the plugin registered stay in the ServicesManager, while Bukkit also
            // unregisters them when it disables a plugin.
            for (HandlerList l : lists) l.unregister(plugin);
            Bukkit.getScheduler().cancelTasks(plugin);
            Bukkit.getServer().getMessenger().unregisterIncomingPluginChannel(plugin);
            Bukkit.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin);
        }
    }
}
