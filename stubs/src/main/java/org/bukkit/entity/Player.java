// Stand-in for the server's API (see README); not the real API.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player extends OfflinePlayer implements CommandSender {
    private final Server server;
    public float walkSpeed = 0.2f;
    public float flySpeed = 0.1f;
    public boolean allowFlight;
    public boolean flying;

    public Player(Server server, String name) {
        super(name);
        this.server = server;
    }

    public boolean hasPermission(String permission) {
        return server.hasPermission(getName(), permission);
    }

    public void sendMessage(String message) {
        server.print("[" + getName() + "] " + message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        sendMessage("title: " + title + " / " + subtitle);
    }

    public void kickPlayer(String message) {
        // Fires no PlayerKickEvent, unlike Bukkit.
        server.print(getName() + " was kicked: " + message);
        server.quit(this);
    }

    public void setWalkSpeed(float walkSpeed) {
        // Stores any value; Bukkit's setWalkSpeed and setFlySpeed throw IllegalArgumentException
        // outside -1 to 1.
        this.walkSpeed = walkSpeed;
    }

    public void setFlySpeed(float flySpeed) {
        this.flySpeed = flySpeed;
    }

    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
    }
}
