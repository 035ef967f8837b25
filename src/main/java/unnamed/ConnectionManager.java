/*
 * Starts CrossChat networking in the mode named in the config and relays connection state and chat
 * to the Bukkit server. startConnection creates a CrossServer in host mode or a CrossClient
 * otherwise, and passes this manager to it. The status is guarded by this object's lock. setStatus
 * reports each real change, and broadcastMessage delivers incoming chat, with player messages sent
 * from a task on the main server thread.
 */
package unnamed;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.evteno.crosschat.CrossChat;
import org.evteno.crosschat.network.CrossClient;
import org.evteno.crosschat.network.CrossServer;

/**
 * Manages the connection status of the CrossChat client or server
 */
public class ConnectionManager {
    public final CrossChat plugin;
    public enum ConnectionStatus { CONNECTED, DISCONNECTED, BANNED }

    private ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    public CrossServer server;
    public CrossClient client;

    public ConnectionManager(CrossChat plugin) {
        this.plugin = plugin;
    }

    public final void startConnection() {
        // The mode is lower-cased, so "Host" and "HOST" both match "host". A missing key falls
        // back to public.
        String mode = plugin.getConfig().getString("mode", "public").toLowerCase();
        switch (mode) {
            case "host": {
                int port = plugin.getConfig().getInt("host-port", 25600);
                String password = plugin.getConfig().getString("password", "");
                server = new CrossServer(plugin, this, port, password);
                server.start();
                plugin.getLogger().info("Started CrossChat server in host mode on port " + port);
                break;
            } case "guest", "public": {
                String ip;
                // Public mode keeps port 25600 and an empty password and reads only the address
                // from the config. Guest mode reads the address, port and password.
                int port = 25600;
                String password = "";
                if (mode.equals("public")) {
                    ip = plugin.getConfig().getString("public-ip", "api.crosschat.example");
                } else {
                    ip = plugin.getConfig().getString("guest-ip", "127.0.0.1");
                    port = plugin.getConfig().getInt("guest-port", 25600);
                    password = plugin.getConfig().getString("password", "");
                }
                client = new CrossClient(plugin, this, ip, port, password, mode.equals("public"));
                client.start();
                plugin.getLogger().info("Started CrossChat client connecting to " + ip + ":" + port + " (mode: " + mode + ")");
                break;
            } default : plugin.getLogger().severe("Unknown CrossChat mode: " + mode);
        }
    }

    public final synchronized ConnectionStatus getStatus() {
        return status;
    }

    public final synchronized void setStatus(ConnectionStatus newStatus) {
        // Setting the current status again returns early, so no duplicate notice is sent.
        if(status == newStatus) return;
        status = newStatus;
        String statusText = "", message;
        switch (status) {
            case CONNECTED: {
                statusText = plugin.getLang().getString("status-connected", "&aConnected");
                break;
            } case DISCONNECTED: {
                statusText = plugin.getLang().getString("status-disconnected", "&cDisconnected");
                break;
            } case BANNED: {
                statusText = plugin.getLang().getString("status-banned", "&cBanned");
                break;
            }
        }
        // message is assigned once so the lambda below can capture it. For example, CONNECTED with
        // the default texts gives "&e[CrossChat] Current Status: &aConnected" before the & codes
        // become colours.
        message = ChatColor.translateAlternateColorCodes('&', plugin.getLang().getString("status-format", "&e[CrossChat] Current Status: {status}").replace("{status}", statusText));
        plugin.getServer().getConsoleSender().sendMessage(message);
        String mode = plugin.getConfig().getString("mode", "public").toLowerCase();

        // Players are told only in guest or public mode; host mode reports to the console alone.
        // The isEnabled check matters because Bukkit refuses tasks from a disabled plugin.
        if(plugin.isEnabled() && (mode.equals("public") || mode.equals("guest")))
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                for(Player player : plugin.getServer().getOnlinePlayers()) {
                    if (player.hasPermission("crosschat.status"))
                        player.sendMessage(message);
                }
            });
    }

    public final void broadcastMessage(String player, String message) {
        // The placeholders are filled before colour codes are translated, so & codes inside the
        // player name or the message are translated too. For example, Steve and hi give
        // "&3[CrossChat] Steve >> hi".
        final String msg = ChatColor.translateAlternateColorCodes('&', plugin.getLang().getString("message-format", "&3[CrossChat] {player} >> {message}").replace("{player}", player).replace("{message}", message));
        if(plugin.isEnabled())
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                plugin.getServer().getConsoleSender().sendMessage(msg);

                for(Player onlinePlayer : plugin.getServer().getOnlinePlayers()) {
                    if (plugin.isChatVisible(onlinePlayer))
                        onlinePlayer.sendMessage(msg);
                }

            });
    }
}
