// Stand-in for the Bukkit API (not the real server): what CrossChat calls on getServer().
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final String name;
    /** Online players by lowercase name. */
    protected final Map<String, Player> players = new ConcurrentHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    /** Every message sent to a player or to the console, as "receiver: text" without colors. */
    private final List<String> transcript = new CopyOnWriteArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("CONSOLE", message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public Server(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Fixed at true; Bukkit returns the server's online-mode setting.
     */
    public boolean getOnlineMode() {
        return true;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    /**
     * Exact case-insensitive match only; Bukkit's getPlayer also falls back to a name that starts
     * with the given text.
     */
    public Player getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    public List<String> getTranscript() {
        return transcript;
    }

    public void print(String receiver, String message) {
        String line = receiver + ": " + message.replaceAll(ChatColor.COLOR_CHAR + ".", "");
        transcript.add(line);
        System.out.println(line);
    }
}
