/*
 * Handles /register for players. After the sender, permission and already-logged-in checks, it
 * checks the password length against the configured bounds. For a name with no stored hash, it
 * clears any lockout, saves a salted hash and marks the player authenticated, so no separate
 * /login is needed.
 */
package tellavio.securelogin;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RegisterCommand implements CommandExecutor {
    private final PlayerDataManager playerDataManager;
    /**
     * Both length bounds are read once at construction, so the reload subcommand does not change
     * them.
     */
    private final int minPasswordLength;
    private final int maxPasswordLength;

    public RegisterCommand(PlayerDataManager playerDataManager) {
        this.playerDataManager = playerDataManager;
        this.minPasswordLength = Main.plugin.getConfig().getInt("Settings.minimum-password-length");
        this.maxPasswordLength = Main.plugin.getConfig().getInt("Settings.maximum-password-length");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Only players can register!");
            return true;
        }

        Player player = (Player) sender;


        if (!player.hasPermission("securelogin.use")) {
            return true; // Silently return if no permission
        }

        if (playerDataManager.isAuthenticated(player)) {
            player.sendMessage(ChatColorHandler.colorize(Main.plugin.getConfig().getString("Messages.already-authenticated")));
            return true;
        }

        if (args.length < 1) {
            player.sendMessage(ChatColor.RED + "Usage: /register <password>");
            return true;
        }

        String password = args[0];
        // Length is counted in Java chars; with a minimum of 4 and a maximum of 16, "abc" is
        // rejected as too short and a 17-char password as too long.
        if (password.length() < minPasswordLength) {
            player.sendMessage(ChatColorHandler.colorize(Main.plugin.getConfig().getString("Messages.password-too-short")));
            return true;
        }

        if (password.length() > maxPasswordLength) {
            player.sendMessage(ChatColorHandler.colorize(Main.plugin.getConfig().getString("Messages.password-too-long")));
            return true;
        }

        // With a null password, checkPassword only tests existence and matches names ignoring
        // case, so a stored "Steve" blocks a new "steve".
        if (playerDataManager.checkPassword(player, null)) {
            player.sendMessage(ChatColorHandler.colorize(Main.plugin.getConfig().getString("Messages.already-registered")));
        } else {
            // Clear any existing lockout before registering
            if (playerDataManager.isLockedOut(player)) {
                playerDataManager.removeLockedOut(player.getUniqueId());
            }
            // registerPlayer writes the hash and saves the file before the player is marked
            // authenticated.
            playerDataManager.registerPlayer(player, password);
            // addAuthenticatedPlayer also restores the walk and fly speeds that were set to zero
            // on join.
            playerDataManager.addAuthenticatedPlayer(player, password);
            player.sendMessage(ChatColorHandler.colorize(Main.plugin.getConfig().getString("Messages.successfully-registered")));
            String hiddenPassword = password.replaceAll(".", "**");
            System.out.println("Player " + player.getName() + " registered with password: " + hiddenPassword + " this is a check and can be ignored");
        }

        return true;
    }

}
