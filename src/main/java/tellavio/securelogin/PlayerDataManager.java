/*
 * Keeps login state and password hashes. The hashes live in passwords.yml keyed by player name,
 * while authenticated players, failed-attempt counts and lockouts are kept in memory.
 * checkPassword reads a stored hash and rehashes the input with its salt. registerPlayer and
 * resetPassword change the file and save it at once. As a listener, the class drops a player from
 * the authenticated map on quit. Its field initializers read Main.plugin, so it must be created
 * after onEnable has set that field and the lockout map.
 */
package tellavio.securelogin;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PlayerDataManager implements Listener {
    /**
     * Membership in this map is what counts as logged in. It is synchronized so the async chat
     * handler in Main can read it while the main thread writes.
     */
    private final Map<Player, String> authenticatedPlayers = Collections.synchronizedMap(new HashMap<>());
    /**
     * Failed-login counts per Player object, held only in memory.
     */
    private final Map<Player, Integer> attemptsMap = new HashMap<>();

    /**
     * This is the same map object as Main's, taken at construction, so Main.plugin and its map
     * must already exist.
     */
    Map<UUID, Boolean> lockedOutMap = Main.plugin.getLockedOutMap();
    private int maxPasswordAttempts = Main.plugin.getConfig().getInt("Settings.maximum-password-attempts");
    private final Map<Player, String> banReasons = new HashMap<>();
    private final JavaPlugin plugin;
    private final File dataFile;
    private FileConfiguration dataConfig;

    /**
     * Copies the bundled passwords.yml on first run, then loads it into memory.
     */
    public PlayerDataManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "passwords.yml");
        if (!dataFile.exists()) {
            plugin.saveResource("passwords.yml", false);
        }
        this.dataConfig = YamlConfiguration.loadConfiguration(dataFile);
    }

    /**
     * A null password only checks that an entry exists. Example: if the stored key is "Steve" and
     * the player logs in as "steve", the exact lookup misses, then the loop finds "Steve" by
     * ignoring case.
     */
    public boolean checkPassword(Player player, String password) {
        String playerName = player.getName();
        String hashedPassword = dataConfig.getString(playerName);

        if (hashedPassword == null) {
            // Try case-insensitive search
            for (String key : dataConfig.getKeys(false)) {
                if (key.equalsIgnoreCase(playerName)) {
                    hashedPassword = dataConfig.getString(key);
                    break;
                }
            }
            if (hashedPassword == null) {
                return false;
            }
        }

        if (password == null) {
            return true;
        }

        // The stored value supplies the salt, and the comparison is on the whole "salt$hash"
        // string.
        String inputHashedPassword = hashPassword(password, hashedPassword);
        return hashedPassword.equals(inputHashedPassword);
    }

    /**
     * Writes only when the exact name has no entry, and saves the file at once.
     */
    public void registerPlayer(Player player, String password) {
        String hashedPassword = dataConfig.getString(player.getName());
        if (hashedPassword == null) {
            hashedPassword = hashPassword(password, null);
            dataConfig.set(player.getName(), hashedPassword);
            try {
                dataConfig.save(dataFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            player.sendMessage(ChatColorHandler.colorize(Main.plugin.getConfig().getString("Messages.already-registered")));
        }
    }

    /**
     * Changes the in-memory entry only; this method does not save the file.
     */
    public void setPassword(Player player, String password) {
        String hashedPassword = hashPassword(password, null);
        dataConfig.set(player.getName(), hashedPassword);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        authenticatedPlayers.remove(player);
    }

    public boolean isAuthenticated(Player player) {
        return authenticatedPlayers.containsKey(player);
    }

    public void addAuthenticatedPlayer(Player player, String password) {
        authenticatedPlayers.put(player, password);

        player.setWalkSpeed(0.2f);
        player.setFlySpeed(0.1f);
    }

    public void removeAuthenticatedPlayer(Player player) {
        authenticatedPlayers.remove(player);
    }

    /** Salted PBKDF2 as "salt$hash"; storedHash gives the salt to check against, or null for a new one. */
    private String hashPassword(String password, String storedHash) {
        try {
            // The one setting picks both algorithms: for example, SHA-256 gives MessageDigest
            // "SHA-256" for old entries, or "PBKDF2WithHmacSHA256" once the dash is removed.
            String algorithm = Main.plugin.getConfig().getString("Settings.hashing-algorithm");
            if (storedHash != null && !storedHash.contains("$")) {
                // A bare digest, stored before passwords were salted
                MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
                byte[] hash = messageDigest.digest(password.getBytes());
                return Base64.getEncoder().encodeToString(hash);
            }
            // A new hash gets 16 random bytes of salt; an existing one reuses the Base64 text
            // before its "$".
            byte[] salt = new byte[16];
            if (storedHash == null) {
                new SecureRandom().nextBytes(salt);
            } else {
                salt = Base64.getDecoder().decode(storedHash.split("\\$")[0]);
            }
            // Uses 210000 iterations and a 256-bit key. The stored form Base64(salt)$Base64(hash)
            // lets the next check recover the salt.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 210000, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmac" + algorithm.replace("-", "")).generateSecret(spec).getEncoded();
            return Base64.getEncoder().encodeToString(salt) + "$" + Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Removes the whole key for the exact name, including anything nested under it, then saves.
     */
    public void resetPassword(Player player) {
        dataConfig.set(player.getName(), null);
        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps a count on disk under "<name>.login-attempts", saves on every call and returns the new
     * value; for example, a stored 2 becomes 3.
     */
    public int incrementLoginAttempts(Player player) {
        int attempts = dataConfig.getInt(player.getName() + ".login-attempts", 0);
        dataConfig.set(player.getName() + ".login-attempts", attempts + 1);
        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return attempts + 1;
    }

    public int getPasswordAttempts(Player player) {
        return attemptsMap.getOrDefault(player, 0);
    }

    public void setPasswordAttempts(Player player, int attempts) {
        attemptsMap.put(player, attempts);
    }

    /**
     * True once the in-memory count reaches the Settings limit read at construction; with a limit
     * of 3, a count of 3 returns true.
     */
    public boolean checkAttempts(Player player) {
        return getPasswordAttempts(player) >= maxPasswordAttempts;
    }

    /**
     * A UUID with no entry counts as not locked; both overloads read the map shared with Main.
     */
    public boolean isLockedOut(Player player) {
        UUID uuid = player.getUniqueId();
        if (uuid == null) {
            return false;
        }
        if (lockedOutMap.containsKey(uuid)) {
            return lockedOutMap.get(uuid);
        }
        return false;
    }

    public boolean isLockedOut(UUID uuid) {
        if (uuid == null) {
            return false;
        }
        if (lockedOutMap.containsKey(uuid)) {
            return lockedOutMap.get(uuid);
        }
        return false;
    }

    /**
     * Writes into the map shared with Main, so Main's login check sees the lock on the next join.
     */
    public void setLockedOut(Player player, boolean lockedOut) {
        UUID uuid = player.getUniqueId();
        if (uuid == null) {
            return;
        }
        lockedOutMap.put(uuid, lockedOut);
    }

    public void setLockedOut(UUID uuid, boolean lockedOut) {
        if (uuid == null) {
            return;
        }
        lockedOutMap.put(uuid, lockedOut);
    }

    /**
     * Removes the entry entirely, so isLockedOut falls through to its false default.
     */
    public void removeLockedOut(UUID uuid) {
        if (uuid == null) {
            return;
        }
        lockedOutMap.remove(uuid);
    }
}
