// Stand-in for the server's API (see README); not the real API.
package org.bukkit.event;

public interface Listener {
}
