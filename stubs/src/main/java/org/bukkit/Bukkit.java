// Stand-in for the server's API (see README); not the real API.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    static Server server;

    public static Server getServer() {
        return server;
    }

    public static PluginManager getPluginManager() {
        return server.pluginManager;
    }

    /**
     * Exact name only here; Bukkit's getPlayer also matches a name prefix.
     */
    public static Player getPlayer(String name) {
        return server.online.get(name.toLowerCase());
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return new OfflinePlayer(name);
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.online.values();
    }
}
