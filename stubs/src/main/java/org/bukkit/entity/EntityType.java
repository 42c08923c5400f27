/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.entity;

public enum EntityType {
    PLAYER(true), ZOMBIE(true), SKELETON(true), CREEPER(true), SPIDER(true), ENDERMAN(true),
    COW(true), PIG(true), SHEEP(true), CHICKEN(true), WOLF(true), HORSE(true), VILLAGER(true), IRON_GOLEM(true),
    ITEM_FRAME(false), GLOW_ITEM_FRAME(false), ITEM(false), ARROW(false), SNOWBALL(false), EGG(false),
    ENDER_PEARL(false), TNT(false), UNKNOWN(false);

    private final boolean alive;

    EntityType(boolean alive) {
        this.alive = alive;
    }

    public boolean isAlive() { return alive; }
}
