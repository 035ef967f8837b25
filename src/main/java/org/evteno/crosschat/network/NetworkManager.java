/*
 * Chooses a network role from the config's mode setting and routes chat between this Minecraft
 * server and the cross-server link. start creates and runs a CrossServer in host mode or a
 * CrossClient in guest and public mode, and stop shuts down whichever exists. sendChatMessage
 * reads the mode again to pick which of the two to send through. Incoming chat and status changes
 * are formatted from the language file and delivered to players on the main thread through the
 * scheduler. The connection status is shared state that is read and written only through
 * synchronized methods.
 */
package org.evteno.crosschat.network;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.evteno.crosschat.CrossChat;

public class NetworkManager {
    private final CrossChat plugin;
    public enum ConnectionStatus { CONNECTED, DISCONNECTED, BANNED }
    /**
     * Starts as DISCONNECTED. Because updateStatus ignores unchanged values, an initial
     * DISCONNECTED update prints nothing.
     */
    private ConnectionStatus status = ConnectionStatus.DISCONNECTED;

    /**
     * start sets only the field that matches the mode; the other stays null.
     */
    private CrossServer serverThread;
    private CrossClient clientThread;

    public NetworkManager(CrossChat plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // The mode is lowercased, so "HOST" matches "host". A missing setting falls back to
        // public.
        String mode = plugin.getConfig().getString("mode", "public").toLowerCase();
        
        if (mode.equals("host")) {
            int port = plugin.getConfig().getInt("host-port", 25600);
            String password = plugin.getConfig().getString("password", "");
            serverThread = new CrossServer(plugin, plugin.getNetworkManager(), port, password);
            serverThread.start();
            plugin.getLogger().info("Started CrossChat server in host mode on port " + port);
        } else if (mode.equals("guest") || mode.equals("public")) {
            String ip;
            int port;
            String password = "";
            
            if (mode.equals("public")) {
                // Public mode always connects to the fixed public hub without a password
                ip = "api.chat-relay.example";
                port = 25600;
            } else {
                ip = plugin.getConfig().getString("guest-ip", "127.0.0.1");
                port = plugin.getConfig().getInt("guest-port", 25600);
                password = plugin.getConfig().getString("password", "");
            }
            
            // The last argument tells the client whether it is running in public mode.
            clientThread = new CrossClient(plugin, plugin.getNetworkManager(), ip, port, password, mode.equals("public"));
            clientThread.start();
            plugin.getLogger().info("Started CrossChat client connecting to " + ip + ":" + port + " (mode: " + mode + ")");
        } else {
            // An unrecognised mode starts neither thread, so the status stays DISCONNECTED and
            // sendChatMessage sends nothing.
            plugin.getLogger().severe("Unknown CrossChat mode: " + mode);
        }
    }

    public void stop() {
        // The references are cleared after shutdown so later calls cannot reach a stopped thread.
        if (serverThread != null) {
            serverThread.shutdown();
            serverThread = null;
        }
        if (clientThread != null) {
            clientThread.shutdown();
            clientThread = null;
        }
        // This only produces an announcement if the status was something other than DISCONNECTED.
        updateStatus(ConnectionStatus.DISCONNECTED);
    }

    public synchronized ConnectionStatus getStatus() {
        return status;
    }

    public synchronized void updateStatus(ConnectionStatus newStatus) {
        // Repeated reports of the same status return here, so the console and players are not sent
        // duplicate lines.
        if (this.status == newStatus) return;
        this.status = newStatus;

        String statusName = "";
        switch (newStatus) {
            case CONNECTED: statusName = plugin.getLang().getString("status-connected", "&aConnected"); break;
            case DISCONNECTED: statusName = plugin.getLang().getString("status-disconnected", "&cDisconnected"); break;
            case BANNED: statusName = plugin.getLang().getString("status-banned", "&cBanned"); break;
        }

        // The status text is inserted into the format before colour codes are translated. For
        // CONNECTED with the defaults this gives "&e[CrossChat] Current Status: &aConnected", and
        // both codes then become colours.
        String formatted = ChatColor.translateAlternateColorCodes('&', 
            plugin.getLang().getString("status-format", "&e[CrossChat] Current Status: {status}")
            .replace("{status}", statusName));

        // Print to console
        plugin.getServer().getConsoleSender().sendMessage(formatted);

        // Send to users with permission only in public or guest mode
        String mode = plugin.getConfig().getString("mode", "public").toLowerCase();
        // In host mode only the console is told. When the plugin is disabled, no task is
        // scheduled, because Bukkit refuses tasks from a disabled plugin.
        if (!plugin.isEnabled() || (!mode.equals("public") && !mode.equals("guest"))) {
            return;
        }

        // runTask runs the player loop on the server's main thread on a later tick, whichever
        // thread called this method.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                if (player.hasPermission("crosschat.status")) {
                    player.sendMessage(formatted);
                }
            }
        });
    }

    // Minecraft -> CrossChat
    public void sendChatMessage(String player, String message) {
        // The mode is re-read on every call. If it no longer matches the thread that start
        // created, the chosen field is null and the message is dropped.
        String mode = plugin.getConfig().getString("mode", "public").toLowerCase();
        
        if (mode.equals("host")) {
            if (serverThread != null) {
                serverThread.broadcastChat(player, message);
            }
        } else if (mode.equals("guest") || mode.equals("public")) {
            if (clientThread != null) {
                clientThread.sendChat(player, message);
            }
        }
    }

    // CrossChat -> Minecraft display
    public void handleIncomingChatMessage(String player, String message) {
        // Placeholders are replaced before colour translation, so any & codes inside the player
        // name or message are turned into colours as well.
        String formatted = ChatColor.translateAlternateColorCodes('&', 
                plugin.getLang().getString("message-format", "&3[CrossChat] {player} >> {message}")
                .replace("{player}", player)
                .replace("{message}", message));
                
        // When the plugin is disabled the formatted text is discarded and nothing is scheduled.
        if (!plugin.isEnabled()) return;
        
        // Must send sync
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Log to console
            plugin.getServer().getConsoleSender().sendMessage(formatted);
            // Message all players who want to see it
            for (Player p : plugin.getServer().getOnlinePlayers()) {
                // The console always receives the line, but each player receives it only if
                // isChatVisible allows it.
                if (plugin.isChatVisible(p)) {
                    p.sendMessage(formatted);
                }
            }
        });
    }
    
    public void sendStatusToPlayer(Player player) {
        // This sends status on demand without the mode check or duplicate check in updateStatus.
        // It runs on the caller's thread and reads the status through synchronized getStatus.
        if (!player.hasPermission("crosschat.status")) return;

        ConnectionStatus currentStatus = getStatus();
        String statusName = "";
        switch (currentStatus) {
            case CONNECTED: statusName = plugin.getLang().getString("status-connected", "&aConnected"); break;
            case DISCONNECTED: statusName = plugin.getLang().getString("status-disconnected", "&cDisconnected"); break;
            case BANNED: statusName = plugin.getLang().getString("status-banned", "&cBanned"); break;
        }

        String formatted = ChatColor.translateAlternateColorCodes('&', 
            plugin.getLang().getString("status-format", "&e[CrossChat] Current Status: {status}")
            .replace("{status}", statusName));
            
        player.sendMessage(formatted);
    }
}
