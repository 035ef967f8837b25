/*
 * Main plugin class that owns the state shared by the listener and the command: the language file,
 * a persisted set of banned names, an in-memory set of players who hid cross-server chat, a set of
 * network admins and the ConnectionManager. onEnable loads the config, language file and bans
 * before creating the manager and registering the command and chat listener, so handlers never see
 * unloaded data. onDisable shuts down the manager's server and client and writes the ban list back
 * to bans.yml. Ban and admin names are kept lowercase so every lookup ignores case.
 */
package org.evteno.crosschat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import unnamed.ConnectionManager;
import unnamed.ServerSocketListener;

public class CrossChat extends JavaPlugin {

    private FileConfiguration langConfig;
    private FileConfiguration bansConfig;
    private File bansFile;
    private ConnectionManager networkManager;
    private final Set<UUID> hiddenPlayers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Set<String> bannedPlayers = new ConcurrentSkipListSet<>(); // Stored as lowercase
    /**
     * Set in onEnable, so getInstance returns null before the plugin is enabled.
     */
    private static CrossChat instance;

    public static CrossChat getInstance() {
        return instance;
    }

    // Set of known admins (looked up by lowercase name)
    private final Set<String> networkAdmins = new ConcurrentSkipListSet<>();

    /**
     * Returns the live set rather than a copy, so names that callers add are exactly what
     * isNetworkAdmin checks; they must be added in lowercase to match.
     */
    public Set<String> getNetworkAdmins() {
        return networkAdmins;
    }

    public boolean isNetworkAdmin(String name) {
        return networkAdmins.contains(name.toLowerCase());
    }

    @Override
    public void onEnable() {
        instance = this;
        // Save default config
        saveDefaultConfig();

        // Load language file
        loadLang();

        // Load bans
        loadBans();

        // Initialize Network Manager
        this.networkManager = new ConnectionManager(this);
        this.networkManager.startConnection();

        // Register commands & listeners
        CrossChatCommand cmdExecutor = new CrossChatCommand(this);
        getCommand("crosschat").setExecutor(cmdExecutor);
        getCommand("crosschat").setTabCompleter(cmdExecutor);
        // Registered after networkManager and the ban list are set, since the listener uses both
        // on every chat event.
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);

        // Initialize socket listener on port 31995
        new ServerSocketListener(this, 31995);

        getLogger().info("CrossChat Plugin has been enabled!");
    }

    @Override
    public void onDisable() {
        // The null check covers a disable that happens before onEnable assigned the manager.
        if (this.networkManager != null) {
            if (this.networkManager.server != null) {
                this.networkManager.server.shutdown();
                this.networkManager.server = null;
            }
            if (this.networkManager.client != null) {
                this.networkManager.client.shutdown();
                this.networkManager.client = null;
            }
            this.networkManager.setStatus(ConnectionManager.ConnectionStatus.DISCONNECTED);
        }
        // Bans are persisted last; saveBans does nothing if loadBans never ran.
        saveBans();
        getLogger().info("CrossChat Plugin has been disabled!");
    }

    public void loadLang() {
        File langFile = new File(getDataFolder(), "lang.yml");
        // The bundled lang.yml is copied only when it is missing, so an edited copy on disk is
        // kept.
        if (!langFile.exists()) {
            saveResource("lang.yml", false);
        }
        langConfig = YamlConfiguration.loadConfiguration(langFile);
    }

    public FileConfiguration getLang() {
        return langConfig;
    }

    public void loadBans() {
        bansFile = new File(getDataFolder(), "bans.yml");
        // A missing bans.yml is created empty, with the data folder made first, so later saves
        // have a file to write to.
        if (!bansFile.exists()) {
            try {
                getDataFolder().mkdirs();
                bansFile.createNewFile();
            } catch (IOException e) {
                getLogger().severe("Could not create bans.yml: " + e.getMessage());
            }
        }
        bansConfig = YamlConfiguration.loadConfiguration(bansFile);
        List<String> list = bansConfig.getStringList("banned-players");
        // The set is cleared before refilling, so calling loadBans again replaces it with the
        // file's contents instead of merging.
        bannedPlayers.clear();
        for (String s : list) {
            bannedPlayers.add(s.toLowerCase());
        }
    }

    public void saveBans() {
        if (bansConfig == null) return;
        // The skip-list set iterates in sorted order, so the saved list holds the lowercase names
        // alphabetically.
        bansConfig.set("banned-players", new ArrayList<>(bannedPlayers));
        try {
            bansConfig.save(bansFile);
        } catch (IOException e) {
            getLogger().severe("Could not save bans.yml: " + e.getMessage());
        }
    }

    public boolean isPlayerBanned(String name) {
        return bannedPlayers.contains(name.toLowerCase());
    }

    public void banPlayer(String name) {
        // Every ban or unban is written to disk immediately; banning a name that is already banned
        // leaves the set unchanged but still saves.
        bannedPlayers.add(name.toLowerCase());
        saveBans();
    }

    public void unbanPlayer(String name) {
        bannedPlayers.remove(name.toLowerCase());
        saveBans();
    }

    public ConnectionManager getNetworkManager() {
        return networkManager;
    }

    public boolean isChatVisible(Player player) {
        // If hide-command is disabled, always show chat
        if (!getConfig().getBoolean("hide-command", true)) return true;
        
        // Otherwise check if they have hidden it
        return !hiddenPlayers.contains(player.getUniqueId());
    }

    public void toggleChatVisibility(Player player) {
        UUID uuid = player.getUniqueId();
        // Flips the UUID's membership in the in-memory set, which is never saved, so the choice
        // lasts only until the next join resets it.
        if (hiddenPlayers.contains(uuid)) {
            hiddenPlayers.remove(uuid);
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eCrossChat visibility is now enabled. You will now see cross-server messages."));
        } else {
            hiddenPlayers.add(uuid);
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eCrossChat visibility is now disabled. You will not see cross-server messages."));
        }
    }

    public void setInitialVisibility(Player player) {
        // Runs on each join: with hide-command on, it resets the player to the hidden-by-default
        // setting and discards a toggle from an earlier session. With hide-command off, the set is
        // left untouched.
        if (getConfig().getBoolean("hide-command", true)) {
            if (getConfig().getBoolean("hidden-by-default", false)) {
                hiddenPlayers.add(player.getUniqueId());
            } else {
                hiddenPlayers.remove(player.getUniqueId());
            }
        }
    }
}
