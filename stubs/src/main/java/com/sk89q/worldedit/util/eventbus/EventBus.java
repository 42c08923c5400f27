/* Compile stand-in of the WorldEdit API: only the types and members WorldEditHook names; nothing installs the hook in this version. */
package com.sk89q.worldedit.util.eventbus;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class EventBus {
    private final Set<Object> handlers = ConcurrentHashMap.newKeySet();

    public void register(Object o) { handlers.add(o); }
    public void unregister(Object o) { handlers.remove(o); }
}
