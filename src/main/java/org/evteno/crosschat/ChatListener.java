/*
 * Relays in-game chat to other servers through the plugin's ConnectionManager, and tells players
 * the connection status when they join. The join handler sets the player's CrossChat visibility at
 * once, then checks the status a few ticks later. The chat handler applies the public-mode
 * cooldown first, then the ban check, and only then forwards the message to the manager's server
 * or client, depending on the configured mode. Both handlers read settings and messages from the
 * CrossChat plugin instance, and the cooldown map is the only state this listener keeps itself.
 */
package org.evteno.crosschat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;

import unnamed.ConnectionManager;

public class ChatListener implements Listener {

    private final CrossChat plugin;
    /**
     * Holds the last accepted message time in milliseconds for each player UUID. It is a
     * concurrent map because the async chat event can fire off the main server thread. Entries are
     * only written when a message passes the cooldown.
     */
    private final Map<UUID, Long> lastMessageTimes = new ConcurrentHashMap<>();

    public ChatListener(CrossChat plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Set initial visibility preference on join
        plugin.setInitialVisibility(player);

        // Delay the status message slightly
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The player may have left during the five-tick delay, so the status message is
            // skipped for them.
            if (!player.isOnline()) return;

            ConnectionManager manager = plugin.getNetworkManager();

            // Only players with the status permission see status messages
            if (player.hasPermission("crosschat.status")) {
                ConnectionManager.ConnectionStatus status = manager.getStatus();
                // Stays empty if the status matches none of the listed cases, so {status} is then
                // replaced with nothing.
                String statusStr = "";
                switch (status) {
                    case CONNECTED:
                        statusStr = plugin.getLang().getString("status-connected", "&aConnected");
                        break;
                    case DISCONNECTED:
                        statusStr = plugin.getLang().getString("status-disconnected", "&cDisconnected");
                        break;
                    case BANNED:
                        statusStr = plugin.getLang().getString("status-banned", "&cBanned");
                        break;
                }
                String msg = plugin.getLang().getString("status-format", "&e[CrossChat] Current Status: {status}");
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("{status}", statusStr)));
            }
        }, 5L); // 5 tick delay
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        String message = event.getMessage();

        // Public mode cooldown
        String mode = plugin.getConfig().getString("mode", "public").toLowerCase();
        if (mode.equals("public") && !plugin.isNetworkAdmin(player.getName())) {
            // Cooldown check
            long now = System.currentTimeMillis();
            Long lastTime = lastMessageTimes.get(player.getUniqueId());
            // Example: a last message at 10000 ms and now at 12200 ms give 2200 ms elapsed, which
            // is under 5000, so the message is cancelled and the remaining 2800 ms shows as "2.8".
            // A cancelled message does not update the stored time, so repeated attempts do not
            // extend the wait.
            if (lastTime != null && (now - lastTime) < 5000) {
                event.setCancelled(true);
                double remaining = (5000 - (now - lastTime)) / 1000.0;
                String cooldownMsg = plugin.getLang().getString("cooldown-message", "&cPlease wait {time} seconds before sending another message.");
                String timeStr = String.format("%.1f", remaining);
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', cooldownMsg.replace("{time}", timeStr)));
                return;
            }
            lastMessageTimes.put(player.getUniqueId(), now);
        }

        // Ban Check
        if (plugin.isPlayerBanned(player.getName())) {
            String bannedMsg = plugin.getLang().getString("banned-message", "&cYou are banned from sending messages to other servers.");
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', bannedMsg));
            return;
        }

        // Send to Network Manager based on Mode
        ConnectionManager manager = plugin.getNetworkManager();
        
        // In host mode the manager's server broadcasts the message; guest and public modes send it
        // through its client. If that endpoint is null, the message is not relayed and nothing is
        // reported.
        if (mode.equals("host")) {
            if (manager.server != null) {
                manager.server.broadcastChat(player.getName(), message);
            }
        } else if (mode.equals("guest") || mode.equals("public")) {
            if (manager.client != null) {
                manager.client.sendChat(player.getName(), message);
            }
        }
    }
}
