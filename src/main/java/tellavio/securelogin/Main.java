/*
 * Plugin entry point: on enable it saves the default config, builds the single PlayerDataManager
 * and registers itself and the manager as event listeners. It also wires the register and login
 * executors to that same manager. Its listeners restrict players who are not authenticated: speeds
 * are zeroed on join, and movement and interaction are cancelled with no setting to turn this off.
 * Commands, inventories and chat are blocked only when their settings are on. It owns the
 * in-memory lockout map the manager reads and refuses locked accounts at login. It also serves the
 * admin command with help, reset, reload and unlock, plus tab completion.
 */
package tellavio.securelogin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {

    /**
     * Static handle assigned at the start of onEnable; the manager and both executors read the
     * config and the lockout map through it, so it must be set before they are built.
     */
    public static Main plugin;
    private PlayerDataManager playerDataManager;
    /**
     * Maps a player UUID to lock state. It is created in onEnable and the manager copies this same
     * reference, so both see every entry. It lives only in memory.
     */
    public Map<UUID, Boolean> lockedOutMap;
    /**
     * These four flags are read when the plugin object is constructed, before onEnable runs, and
     * the reload subcommand does not re-read them.
     */
    private boolean commandBlockEnabled = getConfig().getBoolean("Settings.block-commands");
    private boolean guiBlockEnabled = getConfig().getBoolean("Settings.block-guis");
    private boolean chatBlockEnabled = getConfig().getBoolean("Settings.block-chat");
    private boolean lockOutEnabled = getConfig().getBoolean("Settings.lockdown-account");

    /**
     * Turns &-prefixed codes into Bukkit color codes.
     */
    private String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    /**
     * Applies the single-string color to each line and returns a new list.
     */
    private List<String> color(List<String> lore) {
        return lore.stream().map(this::color).collect(Collectors.toList());
    }

    @Override
    public void onEnable() {
        // Assigned first because the PlayerDataManager field initializers read Main.plugin and
        // call getLockedOutMap.
        plugin = this;
        // Must exist before the manager is built, since the manager keeps this reference from its
        // construction.
        lockedOutMap = new HashMap<>();

        // Writes config.yml into the data folder only if it is not already there.
        saveDefaultConfig();
        playerDataManager = new PlayerDataManager(this);
        Bukkit.getPluginManager().registerEvents(this, this);
        Bukkit.getPluginManager().registerEvents(playerDataManager, this);
        // Both executors share the one manager, so a login or registration done through them is
        // seen by the listeners here.
        getCommand("register").setExecutor(new RegisterCommand(playerDataManager));
        getCommand("login").setExecutor(new LoginCommand(playerDataManager));

        ConsoleCommandSender console = getServer().getConsoleSender();
        console.sendMessage("+========== SecureLogin ==========+");
        console.sendMessage("    Plugin loaded successfully!    ");
        console.sendMessage("            Version: 1.0           ");
        console.sendMessage("+=================================+");

        int pluginId = 0;
        Metrics metrics = new Metrics(this, pluginId);

        metrics.addCustomChart(new SimplePie("chart_id", () -> "My value"));
    }

    public Map<UUID, Boolean> getLockedOutMap() {
        return lockedOutMap;
    }

    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {
        Player player = event.getPlayer();
        if (lockOutEnabled && playerDataManager.isLockedOut(player)) {
            List<String> lockedOutMessage = getConfig().getStringList("Messages.locked-out");
            String kickMessage = ChatColorHandler.colorize(String.join("\n", lockedOutMessage));
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER, kickMessage);
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Zero speeds and no flight keep the player in place until login or registration restores
        // the speeds.
        player.setWalkSpeed(0.0f);
        player.setFlySpeed(0.0f);
        player.setAllowFlight(false);
        player.setFlying(false);

        // With a null password, checkPassword only tests whether a stored entry exists, so false
        // here means the name is unregistered and gets the register title.
        if (!playerDataManager.checkPassword(player, null)) {
            player.sendTitle(ChatColorHandler.colorize(getConfig().getString("Titles.register-title")), ChatColorHandler.colorize(getConfig().getString("Titles.register-subtitle")), 10, 60, 10);
        } else if (playerDataManager.isAuthenticated(player)) {
            player.setWalkSpeed(0.2f);
            player.setFlySpeed(0.1f);
            // Allow normal interaction after authentication
        } else {
            // Registered but not yet logged in, so the player gets the login title.
            player.sendTitle(ChatColorHandler.colorize(getConfig().getString("Titles.login-title")), ChatColorHandler.colorize(getConfig().getString("Titles.login-subtitle")), 10, 60, 10);
        }
    }

    @EventHandler
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        if (!commandBlockEnabled) {
            return;
        }
        Player player = event.getPlayer();
        // Only the first word is compared, lower-cased with its slash, so "/LOGIN pw" matches
        // "/login". Entries in allowed-commands must include the slash and be lower-case to match.
        String command = event.getMessage().split(" ")[0].toLowerCase();

        if (!playerDataManager.isAuthenticated(player)) {
            if (!command.equals("/login") && !command.equals("/register") && !getConfig().getStringList("Settings.allowed-commands").contains(command)) {
                event.setCancelled(true);
                player.sendTitle(ChatColorHandler.colorize(getConfig().getString("Titles.unauthorized-title")), ChatColorHandler.colorize(getConfig().getString("Titles.unauthorized-subtitle")), 10, 60, 10);
            }
        }
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!guiBlockEnabled) {
            return;
        }

        // The inventory viewer is a HumanEntity; only Player viewers are checked.
        if (event.getPlayer() instanceof Player) {
            Player player = (Player) event.getPlayer();
            if (!playerDataManager.isAuthenticated(player)) {
                event.setCancelled(true);
                player.sendTitle(ChatColorHandler.colorize(getConfig().getString("Titles.unauthorized-title")), ChatColorHandler.colorize(getConfig().getString("Titles.unauthorized-subtitle")), 10, 60, 10);
            }
        }
    }

    /**
     * Every move event is cancelled for a player who is not authenticated, including head turns,
     * and there is no setting to turn this off.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!playerDataManager.isAuthenticated(player)) {
            event.setCancelled(true); // Cancel movement if not authenticated
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!playerDataManager.isAuthenticated(player)) {
            event.setCancelled(true); // Cancel interaction if not authenticated
        }
    }

    @EventHandler
    public void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
        if (!chatBlockEnabled) {
            return;
        }

        Player player = event.getPlayer();
        if (!playerDataManager.isAuthenticated(player)) {
            event.setCancelled(true); // Cancel chat if not authenticated
            player.sendMessage(ChatColorHandler.colorize(getConfig().getString("Messages.blocked-chat")));
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        List<String> helpMessage = getConfig().getStringList("Messages.admin-help-message");
        String helpCommandMessage = ChatColorHandler.colorize(String.join("\n", helpMessage));

        // Every subcommand, including help, requires securelogin.admin; no argument or "help"
        // prints the configured help lines.
        if (!sender.hasPermission("securelogin.admin")) {
            sender.sendMessage(ChatColorHandler.colorize(getConfig().getString("Messages.no-permission")));
            return true;
        }
        if (args.length < 1 || args[0].equalsIgnoreCase("help")) {
            sender.sendMessage(helpCommandMessage);
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(ChatColor.GREEN + "You are running version: 1.0, Plugin made by: Example Works AKA SampleDev");
            return true;
        }

        if (args[0].equalsIgnoreCase("reset")) {
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + "Usage: /secureloginadmin reset <player>");
                return true;
            }

            // reset needs the target online, because Bukkit.getPlayer resolves only online
            // players. It deletes the stored hash, so the player has to register again.
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + "Player not found.");
                return true;
            }

            playerDataManager.resetPassword(target);
            sender.sendMessage(ChatColorHandler.colorize(getConfig().getString("Messages.reset-player-password").replace("%player%", target.getName())));
        } else if (args[0].equalsIgnoreCase("reload")) {
            // Re-reads config.yml; values cached in fields here and in the executors keep what
            // they held before.
            reloadConfig();
            sender.sendMessage(ChatColorHandler.colorize(getConfig().getString("Messages.config-reloaded")));
            return true;
        } else if (args[0].equalsIgnoreCase("unlock")) {
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + "Usage: /secureloginadmin unlock <player>");
                return true;
            }

            String playerName = args[1];
            // unlock accepts offline names; hasPlayedBefore rejects names this server has never
            // seen.
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerName);

            if (!offlinePlayer.hasPlayedBefore()) {
                sender.sendMessage(ChatColor.RED + "Player not found.");
                return true;
            }

            UUID playerUUID = offlinePlayer.getUniqueId();
            // The lock state is keyed by UUID, so an offline player can be unlocked while the
            // in-memory map still holds their entry.
            if (!playerDataManager.isLockedOut(playerUUID)) {
                sender.sendMessage(ChatColor.RED + "This player is not locked out.");
                return true;
            }
            playerDataManager.removeLockedOut(playerUUID);
            sender.sendMessage(ChatColorHandler.colorize(getConfig().getString("Messages.player-unlocked").replace("%player%", playerName)));
        } else {
            sender.sendMessage(ChatColor.RED + "Usage: /secureloginadmin <reset|reload|unlock>");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggests subcommands for the first argument and online player names after reset or
        // unlock. Prefix matching is case-sensitive, so "Re" suggests nothing.
        if (args.length == 1) {
            List<String> subcommands = Arrays.asList("reset", "reload", "unlock", "help");
            return subcommands.stream()
                    .filter(s -> s.startsWith(args[0]))
                    .collect(Collectors.toList());
        } else if (args.length == 2) {
            if (args[0].equalsIgnoreCase("reset") || args[0].equalsIgnoreCase("unlock")) {
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(s -> s.startsWith(args[1]))
                        .collect(Collectors.toList());
            }
        }
        return Collections.emptyList();
    }
}
