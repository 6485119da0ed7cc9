/*
 * Drives the plug-in end to end: each test starts a Server in a fresh temporary folder, feeds it
 * console lines such as "join alice" or "alice: /login secret1", and checks what it printed or
 * wrote to disk. start must come first, since run, Bukkit.getPlayer and the file paths all use the
 * server and folder it sets up.
 */
package tellavio.securelogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecureLoginTest {
    /**
     * A new empty folder for each test, so saved passwords never carry over from one test to the
     * next.
     */
    @TempDir
    File dir;
    private Server server;

    /** Starts the server; pairs of old and new text edit config.yml first, as a server owner would. */
    private void start(String... edits) throws Exception {
        // Without edits the plug-in writes its own config.yml; with edits the bundled one is
        // edited and written first, so it is already in place when the plug-in enables.
        if (edits.length > 0) {
            String config = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
            // Edits come in old, new pairs; an odd count throws ArrayIndexOutOfBoundsException,
            // and an old text that is not found changes nothing without failing.
            for (int i = 0; i < edits.length; i += 2) {
                config = config.replace(edits[i], edits[i + 1]);
            }
            file("config.yml").getParentFile().mkdirs();
            Files.writeString(file("config.yml").toPath(), config);
        }
        // The constructor loads the plug-in named in plugin.yml, enables it and points Bukkit at
        // this server.
        server = new Server(dir, getClass().getClassLoader());
    }

    private String run(String... lines) {
        // Only lines printed from here on are returned: run("interact alice", "move alice") gives
        // "alice: interact cancelled\nalice: move cancelled".
        int from = server.output.size();
        for (String line : lines) {
            server.run(line);
        }
        return String.join("\n", server.output.subList(from, server.output.size()));
    }

    private static void sees(String output, String... texts) {
        for (String text : texts) {
            assertTrue(output.contains(text), () -> "no " + text + " in:\n" + output);
        }
    }

    private File file(String name) {
        return new File(dir, "plugins/SecureLogin/" + name);
    }

    /** alice registers with secret1 and joins again, not logged in. */
    private void registered() {
        run("join alice", "alice: /register secret1", "quit alice", "join alice");
    }

    /**
     * What three wrong passwords lead to depends on config: by default a kick and refused joins,
     * with lockdown-account false a kick at the next /login, with password-attempts false just a
     * kick.
     */
    private void lockedOut() {
        registered();
        run("alice: /login a", "alice: /login b", "alice: /login c");
    }

    @Test
    void enableWritesFilesAndJoinsCommands() throws Exception {
        start();
        // The banner prints while start enables the plug-in, before any run, so all output is
        // searched.
        sees(String.join("\n", server.output), "+========== SecureLogin ==========+");
        assertTrue(file("config.yml").exists() && file("passwords.yml").exists());
        assertTrue(new File(dir, "plugins/bStats/config.yml").exists());
        sees(run("/register secret1", "/login secret1", "/secureloginadmin"),
                "Only players can register!", "Only players can log in!", "SecureLogin admin commands:");
    }

    @Test
    void joinFreezesAndAsksToRegisterOrLogIn() throws Exception {
        start();
        sees(run("join alice"), "[alice] title: §6Welcome! / §eRegister with /register <password>");
        Player alice = Bukkit.getPlayer("alice");
        // Joining froze alice: zero walk and fly speed, and flight off.
        assertTrue(alice.walkSpeed == 0 && alice.flySpeed == 0 && !alice.allowFlight && !alice.flying);
        sees(run("alice: /register secret1", "quit alice", "join alice"), "[alice] title: §6Welcome back!");
    }

    @Test
    void registerSavesSaltedHashAndLogsIn() throws Exception {
        // carol's bare digest was stored before passwords were salted
        String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest("secret1".getBytes()));
        file("passwords.yml").getParentFile().mkdirs();
        Files.writeString(file("passwords.yml").toPath(), "carol: " + hash + "\n");
        start();
        // "alice moved" shows registering also logs in; carol's log-in shows an unsalted digest is
        // still accepted.
        sees(run("join alice", "alice: /register secret1", "move alice", "join bob", "bob: /register secret1", "join carol", "carol: /login secret1"),
                "You are now registered and logged in.", "alice moved", "[carol] §aYou are now logged in.");
        YamlConfiguration passwords = YamlConfiguration.loadConfiguration(file("passwords.yml"));
        // Same password, different stored text, and no bare digest inside alice's: the hash is
        // salted.
        assertFalse(passwords.getString("alice").equals(passwords.getString("bob")) || passwords.getString("alice").contains(hash));
    }

    @Test
    void registerRefusesMistakes() throws Exception {
        // Limits become 4 and 8: "abc" is too short, "abcdefghi" (9) too long, and "abcd"
        // registers.
        start("minimum-password-length: 6", "minimum-password-length: 4", "maximum-password-length: 32", "maximum-password-length: 8");
        sees(run("join alice", "alice: /register", "alice: /register abc", "alice: /register abcdefghi"),
                "Usage: /register <password>", "That password is too short.", "That password is too long.");
        sees(run("alice: /register abcd", "alice: /register abcd"), "You are now registered", "You are already logged in.");
        // abcdefgh fits the limits, so the refusal is for the existing registration.
        sees(run("quit alice", "join alice", "alice: /register abcdefgh"), "You are already registered.");
    }

    @Test
    void loginChecksPassword() throws Exception {
        start();
        registered();
        sees(run("alice: /login wrong", "move alice"), "[alice] §cIncorrect password.", "alice: move cancelled");
        sees(run("alice: /login secret1", "move alice"), "[alice] §aYou are now logged in.", "alice moved");
    }

    @Test
    void withoutLockoutTooManyAttemptsOnlyKicks() throws Exception {
        start("  password-attempts: true", "  password-attempts: false");
        lockedOut();
        // The kick was printed inside lockedOut, whose lines no run here returns, so all output is
        // searched.
        sees(String.join("\n", server.output), "alice was kicked: §cToo many failed login attempts.");
        sees(run("join alice", "alice: /login secret1"), "You are now logged in.");
    }

    @Test
    void lockedOutPlayerWhoTypesLoginIsKicked() throws Exception {
        start("lockdown-account: true", "lockdown-account: false");
        lockedOut();
        sees(run("join alice", "alice: /login secret1"), "alice was kicked: §cYour account is locked");
    }

    @Test
    void lockedOutAtTheMaximumAndRefusedAtLogin() throws Exception {
        start();
        registered();
        // By default two failures pass without a kick; the third locks and kicks.
        assertFalse(run("alice: /login a", "alice: /login b").contains("kicked"));
        sees(run("alice: /login c"), "alice was kicked: §cYour account is locked");
        // Server.join prints could not join when the login event is disallowed.
        sees(run("join alice"), "alice could not join: §cYour account is locked");
    }

    @Test
    void guardsEverythingUntilLogin() throws Exception {
        start();
        run("join alice");
        // /spawn is cancelled before dispatch, so only the title shows.
        assertEquals("[alice] title: §cNot logged in / §eLog in or register first", run("alice: /spawn"));
        // /help is let through to dispatch, which knows only the commands in plugin.yml.
        assertEquals("[alice] Unknown command", run("alice: /help"));
        assertEquals("[alice] §cLog in before you chat.", run("alice: hello"));
        assertEquals("[alice] title: §cNot logged in / §eLog in or register first\nalice: open cancelled", run("open alice"));
        assertEquals("alice: interact cancelled\nalice: move cancelled", run("interact alice", "move alice"));
        run("alice: /register secret1");
        // Once registered every action goes through; /spawn then gets dispatch's Unknown command.
        assertEquals("[alice] Unknown command\n<alice> hello\nalice opened an inventory\nalice interacted\nalice moved",
                run("alice: /spawn", "alice: hello", "open alice", "interact alice", "move alice"));
    }

    @Test
    void blockSettingsSwitchGuardsOff() throws Exception {
        // Only the command, chat and GUI guards switch off; moving stays cancelled.
        start("block-commands: true", "block-commands: false", "block-chat: true", "block-chat: false", "block-guis: true", "block-guis: false");
        run("join alice");
        assertEquals("[alice] Unknown command\n<alice> hello\nalice opened an inventory\nalice: move cancelled",
                run("alice: /spawn", "alice: hello", "open alice", "move alice"));
    }

    @Test
    void quittingLogsOut() throws Exception {
        start();
        run("join alice", "alice: /register secret1");
        Player alice = Bukkit.getPlayer("alice");
        run("quit alice");
        // run finds only online players, so the old Player is passed to callEvent directly; the
        // cancel shows quitting ended the log-in.
        assertTrue(Bukkit.getPluginManager().callEvent(new PlayerMoveEvent(alice)).isCancelled());
    }

    @Test
    void adminCommandNeedsPermissionAndShowsHelp() throws Exception {
        start();
        run("join alice", "alice: /register secret1");
        // alice is not op and the permission's plugin.yml default is not true.
        assertEquals("[alice] §cYou do not have permission to do that.", run("alice: /secureloginadmin"));
        run("op alice");
        sees(run("alice: /secureloginadmin", "alice: /secureloginadmin help"), "[alice] §6SecureLogin admin commands:\n§e/secureloginadmin help");
        assertEquals("[alice] §cUsage: /secureloginadmin <reset|reload|unlock>", run("alice: /secureloginadmin foo"));
    }

    @Test
    void resetRemovesPassword() throws Exception {
        start();
        run("join alice", "alice: /register secret1");
        assertEquals("§aThe password of alice was reset.", run("/secureloginadmin reset alice"));
        assertFalse(Files.readString(file("passwords.yml").toPath()).contains("alice"));
        // With the password gone, rejoining asks alice to register again.
        sees(run("quit alice", "join alice"), "[alice] title: §6Welcome! / §eRegister");
    }

    @Test
    void reloadReadsConfigAgain() throws Exception {
        start();
        String config = Files.readString(file("config.yml").toPath());
        // Editing the written config.yml shows reload reads the file again.
        Files.writeString(file("config.yml").toPath(), config.replace("SecureLogin configuration reloaded.", "Reloaded again."));
        assertEquals("§aReloaded again.", run("/secureloginadmin reload"));
    }

    @Test
    void unlockLetsLockedOutPlayerBackIn() throws Exception {
        start();
        lockedOut();
        assertEquals("§aalice is unlocked.", run("/secureloginadmin unlock alice"));
        sees(run("join alice", "alice: /login secret1"), "You are now logged in.");
    }

    @Test
    void resetAndUnlockRefuseMistakes() throws Exception {
        start();
        run("join bob");
        // One reply per line: no name gives usage, carol never joined, and bob joined but is not
        // locked.
        assertEquals("§cUsage: /secureloginadmin reset <player>\n§cPlayer not found.\n§cUsage: /secureloginadmin unlock <player>\n"
                + "§cPlayer not found.\n§cThis player is not locked out.",
                run("/secureloginadmin reset", "/secureloginadmin reset carol", "/secureloginadmin unlock",
                        "/secureloginadmin unlock carol", "/secureloginadmin unlock bob"));
    }

    @Test
    void tabCompletesSubcommandsThenPlayers() throws Exception {
        start();
        run("join alice", "join bob");
        // "re" leaves out unlock; the trailing space after reset gives an empty last argument,
        // since dispatch splits with limit -1, so both online names match.
        assertEquals("reset reload\nalice\nalice bob",
                run("tab console: /secureloginadmin re", "tab console: /secureloginadmin unlock a", "tab console: /secureloginadmin reset "));
    }
}
