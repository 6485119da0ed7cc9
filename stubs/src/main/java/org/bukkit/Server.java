// Stand-in for a server that runs plug-ins (see README): loads one plug-in and runs a console
// that joins players and types their lines. Written from the plug-in's calls; not a real server.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    public final File dataFolder;
    public final Map<String, PluginCommand> commands = new HashMap<>();
    /** Every line printed, in order. */
    public final List<String> output = new ArrayList<>();
    final PluginManager pluginManager = new PluginManager();
    final Map<String, Player> online = new LinkedHashMap<>();
    final Set<String> played = new HashSet<>();
    private final Set<String> ops = new HashSet<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<?, ?> permissions;
    private final JavaPlugin plugin;

    /** Loads the plug-in whose plugin.yml the loader holds, its data folder under dir/plugins, and enables it. */
    public Server(File dir, ClassLoader loader) throws ReflectiveOperationException {
        Bukkit.server = this;
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        dataFolder = new File(dir, "plugins/" + description.get("name"));
        permissions = (Map<?, ?>) description.getOrDefault("permissions", Map.of());
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        for (Object name : ((Map<?, ?>) description.get("commands")).keySet()) {
            commands.put((String) name, new PluginCommand(plugin));
        }
        plugin.setEnabled(true);
    }

    public static void main(String[] args) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Server.class.getClassLoader());
        Server server = new Server(new File("."), loader);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
            try {
                server.run(line);
            } catch (RuntimeException e) {
                e.printStackTrace(); // as a server reports a command that failed
            }
        }
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    public boolean hasPermission(String name, String permission) {
        Object settings = permissions.get(permission);
        Object byDefault = settings instanceof Map<?, ?> map ? map.get("default") : null;
        // Ops pass every check and only a default of true reaches others; in Bukkit a default of
        // false withholds a permission from ops too, and a default of not op grants it to non-ops.
        return ops.contains(name.toLowerCase()) || String.valueOf(byDefault).equals("true");
    }

    /** Runs one console line (see README). */
    public void run(String line) {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        int colon = line.indexOf(": ");
        if (words[0].equals("join")) {
            join(rest);
        } else if (words[0].equals("op")) {
            ops.add(rest.toLowerCase());
        } else if (line.startsWith("/")) {
            dispatch(console, line, false);
        } else if (words[0].equals("tab") && colon > 0) {
            String name = line.substring(4, colon);
            CommandSender sender = name.equals("console") ? console : online.get(name.toLowerCase());
            if (sender != null) {
                dispatch(sender, line.substring(colon + 2), true);
            }
        } else {
            Player player = online.get((colon > 0 ? line.substring(0, colon) : rest).toLowerCase());
            if (player == null) {
                print("No such player online: " + line);
            } else if (colon > 0) {
                type(player, line.substring(colon + 2));
            } else if (words[0].equals("quit")) {
                quit(player);
            } else if (words[0].equals("move")) {
                tryTo(new PlayerMoveEvent(player), "moved", "move");
            } else if (words[0].equals("interact")) {
                tryTo(new PlayerInteractEvent(player), "interacted", "interact");
            } else if (words[0].equals("open")) {
                tryTo(new InventoryOpenEvent(player), "opened an inventory", "open");
            }
        }
    }

    private void join(String name) {
        Player player = new Player(this, name);
        PlayerLoginEvent login = pluginManager.callEvent(new PlayerLoginEvent(player));
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            print(name + " could not join: " + login.getKickMessage());
            return;
        }
        played.add(name);
        online.put(name.toLowerCase(), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    public void quit(Player player) {
        // The player leaves the online map before PlayerQuitEvent runs; in Bukkit the player still
        // counts as online during that event.
        online.remove(player.getName().toLowerCase());
        pluginManager.callEvent(new PlayerQuitEvent(player));
    }

    private void type(Player player, String text) {
        if (text.startsWith("/")) {
            if (!pluginManager.callEvent(new PlayerCommandPreprocessEvent(player, text)).isCancelled()) {
                dispatch(player, text, false);
            }
        } else if (!pluginManager.callEvent(new AsyncPlayerChatEvent(player, text)).isCancelled()) {
            print("<" + player.getName() + "> " + text);
        }
    }

    private void tryTo(PlayerEvent event, String done, String action) {
        String name = event.getPlayer().getName();
        print(pluginManager.callEvent(event).isCancelled() ? name + ": " + action + " cancelled" : name + " " + done);
    }

    /** Runs the command, or with tab sends the sender its completions. */
    private void dispatch(CommandSender sender, String text, boolean tab) {
        String[] words = text.substring(1).split(" ", -1);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command");
        } else if (tab) {
            List<String> completions = plugin.onTabComplete(sender, command, words[0], args);
            // A null answer prints an empty line here; Bukkit then falls back to names of online
            // players.
            sender.sendMessage(String.join(" ", completions == null ? List.of() : completions));
        } else {
            command.execute(sender, words[0], args);
        }
    }
}
