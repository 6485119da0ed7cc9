// Stand-in for the server's API (see README); not the real API.
package org.bukkit.command;

public abstract class Command {
}
