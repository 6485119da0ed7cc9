/*
 * Turns & colour codes in text into the § codes chat shows.
 */
package tellavio.securelogin;

import org.bukkit.ChatColor;

public class ChatColorHandler {

    public static String colorize(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }
}
