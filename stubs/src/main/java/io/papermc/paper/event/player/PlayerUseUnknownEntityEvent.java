package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Stand-in of the Paper API (not the server): a player attacks or uses an entity the server does
 * not know, such as a packet-only NPC. Its one int getter is getEntityId, which the plug-in finds
 * by reflection along with isAttack and isMainHand.
 */
public class PlayerUseUnknownEntityEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final int entityId;
    private final boolean attack;
    private final boolean mainHand;

    public PlayerUseUnknownEntityEvent(Player player, int entityId, boolean attack, boolean mainHand) {
        super(player);
        this.entityId = entityId;
        this.attack = attack;
        this.mainHand = mainHand;
    }

    public int getEntityId() {
        return entityId;
    }

    public boolean isAttack() {
        return attack;
    }

    public boolean isMainHand() {
        return mainHand;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
}
