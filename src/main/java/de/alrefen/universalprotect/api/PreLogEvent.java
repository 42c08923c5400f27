package de.alrefen.universalprotect.api;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired on the database thread for every entry before it is written. Cancelling it drops the
 * entry; a changed user or location is written instead of the original.
 */
public final class PreLogEvent extends Event implements Cancellable {

    /** What kind of entry is about to be logged. */
    public enum Action {
        BLOCK_BREAK, BLOCK_PLACE, PLAYER_INTERACTION, ENTITY_KILL, PLAYER_KILL, ENTITY_SPAWN,
        SIGN_TEXT, CONTAINER_TRANSACTION, ITEM_TRANSACTION, PLAYER_COMMAND, UNKNOWN
    }

    private static final HandlerList HANDLERS = new HandlerList();

    private String user;
    private Location location;
    private final Action action;
    private final int actionId;
    private final Material material;
    private final EntityType entityType;
    private final String message;
    private boolean cancelled;

    public PreLogEvent(String user, Location location, Action action, int actionId,
                       Material material, EntityType entityType, String message) {
        super(true);
        this.user = user;
        this.location = location;
        this.action = action;
        this.actionId = actionId;
        this.material = material;
        this.entityType = entityType;
        this.message = message;
    }

    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public Location getLocation() { return location; }
    public void setLocation(Location location) { this.location = location; }
    public Action getAction() { return action; }
    /** The CoreProtect-compatible action id (Actions.cpId). */
    public int getActionId() { return actionId; }
    public Material getMaterial() { return material; }
    public EntityType getEntityType() { return entityType; }
    /** The chat, command or sign text, null for other entries. */
    public String getMessage() { return message; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public @NotNull HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
