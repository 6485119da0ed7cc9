// Stand-in for the server's API (see README); not the real API.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class InventoryOpenEvent extends PlayerEvent {
    public InventoryOpenEvent(Player player) {
        super(player);
    }
}
