/* Compile stand-in of the WorldEdit API: only the types and members WorldEditHook names; nothing installs the hook in this version. */
package com.sk89q.worldedit.math;

public record BlockVector3(int getBlockX, int getBlockY, int getBlockZ) {
}
