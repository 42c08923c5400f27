/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Providers of a service class; load() hands out the one of highest priority. */
public class ServicesManager {
    private record Reg(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) {
    }

    private final List<Reg> regs = new ArrayList<>();

    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        regs.add(new Reg(service, provider, plugin, priority));
    }

    public synchronized void unregister(Object provider) {
        regs.removeIf(r -> r.provider == provider);
    }

    public synchronized <T> T load(Class<T> service) {
        return regs.stream().filter(r -> r.service == service).max(Comparator.comparing(Reg::priority))
                .map(r -> service.cast(r.provider)).orElse(null);
    }
}
