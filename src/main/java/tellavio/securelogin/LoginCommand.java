/*
 * Handles /login for players: after the permission, already-authenticated, argument and lockout
 * checks, it checks the typed password through PlayerDataManager. On success it marks the player
 * authenticated and restores movement. On failure it counts the attempt in the manager's
 * per-player map. Reaching the configured limit either locks the account and kicks the player, or
 * only kicks, depending on two settings. The thresholds are read from the plugin config when the
 * executor is built, so Main.plugin must already be set with its config loaded.
 */
package tellavio.securelogin;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LoginCommand implements CommandExecutor {
    private final PlayerDataManager playerDataManager;
    /**
     * Read once when the executor is built, so the reload subcommand does not change it; -1 turns
     * the limit off in onCommand.
     */
    private int maxPasswordAttempts = Main.plugin.getConfig().getInt("Settings.maximum-password-attempts");
    /**
     * When true, reaching the limit locks the account; when false, the kick setting below decides
     * whether the player is only kicked.
     */
    private boolean maxPasswordEnabled = Main.plugin.getConfig().getBoolean("Settings.password-attempts");
    private boolean kickPlayerEnabled = Main.plugin.getConfig().getBoolean("Settings.kick-when-exceeded-attempts");
    /**
     * Runs after the field initializers, so loadConfigValues can replace the limit read above.
     */
    public LoginCommand(PlayerDataManager playerDataManager) {
        this.playerDataManager = playerDataManager;
        loadConfigValues();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Only players can log in!");
            return true;
        }

        Player player = (Player) sender;

        if (!player.hasPermission("securelogin.use")) {
            return true; // Silently return if no permission
        }

        // A player already logged in gets a message and no second check, so their failure count is
        // not touched.
        if (playerDataManager.isAuthenticated(player)) {
            player.sendMessage(ChatColorHandler.colorize(Main.plugin.getConfig().getString("Messages.already-authenticated")));
            return true;
        }

        if (args.length < 1) {
            player.sendMessage(ChatColor.RED + "Usage: /login <password>");
            return true;
        }

        // Only the first argument is used; anything after a space is ignored.
        String password = args[0];

        // Locked-out accounts stay locked until an administrator unlocks them
        if (playerDataManager.isLockedOut(player)) {
            List<String> lockedOutMessage = Main.plugin.getConfig().getStringList("Messages.locked-out");
            String kickMessage = ChatColorHandler.colorize(String.join("\n", lockedOutMessage));
            player.kickPlayer(kickMessage);
            return true;
        }

        // checkPassword rehashes the input with the salt of the stored entry and compares; an
        // unregistered name gives false and so falls into the failure branch.
        if (playerDataManager.checkPassword(player, password)) {
            playerDataManager.addAuthenticatedPlayer(player, password);
            player.sendMessage(ChatColorHandler.colorize(Main.plugin.getConfig().getString("Messages.authenticated")));
            // Restores the walk and fly speeds that were set to zero on join.
            player.setWalkSpeed(0.2f);
            player.setFlySpeed(0.1f);
            String hiddenPassword = password.replaceAll(".", "**");
            System.out.println("Player " + player.getName() + " logged in with password: " + hiddenPassword + " this is a check and can be ignored");
        } else {
            // The new count is stored back before the limit test, because checkAttempts reads the
            // stored count rather than this local value.
            int passwordAttempts = playerDataManager.getPasswordAttempts(player);
            passwordAttempts++;
            playerDataManager.setPasswordAttempts(player, passwordAttempts);
            player.sendMessage(ChatColorHandler.colorize(Main.plugin.getConfig().getString("Messages.incorrect-password")));

            // Example with a limit of 3: the third wrong password gives a count of 3. With lockout
            // enabled, checkAttempts agrees, so the account is locked and the player kicked. With
            // lockout off but kicking on, the same attempt only kicks and records no lock.
            if (maxPasswordAttempts != -1 && passwordAttempts >= maxPasswordAttempts && maxPasswordEnabled) {
                if (playerDataManager.checkAttempts(player)) {
                    List<String> lockedOutMessage = Main.plugin.getConfig().getStringList("Messages.locked-out");
                    String kickMessage = ChatColorHandler.colorize(String.join("\n", lockedOutMessage));
                    playerDataManager.setLockedOut(player, true);
                    player.kickPlayer(kickMessage);
                }
            } else if (maxPasswordAttempts != -1 && passwordAttempts >= maxPasswordAttempts && !maxPasswordEnabled && kickPlayerEnabled) {
                String kickMessage = ChatColorHandler.colorize(Main.plugin.getConfig().getString("Messages.too-many-attempts"));
                player.kickPlayer(kickMessage);
            }
        }

        return true;
    }

    /**
     * Replaces the limit only when the top-level max-password-attempts-enabled key is true;
     * otherwise the Settings value read by the field initializer stays.
     */
    private void loadConfigValues() {
        if (Main.plugin.getConfig().getBoolean("max-password-attempts-enabled")) {
            maxPasswordAttempts = Main.plugin.getConfig().getInt("max-password-attempts");
        }
    }
}
