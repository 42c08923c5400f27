/* Compile stand-in of the WorldEdit API: only the types and members WorldEditHook names; nothing installs the hook in this version. */
package com.sk89q.worldedit.extension.platform;

import java.util.UUID;

public interface Actor {
    String getName();
    boolean isPlayer();
    UUID getUniqueId();
}
