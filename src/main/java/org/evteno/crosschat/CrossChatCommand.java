/*
 * Handles the /crosschat command and its tab completion. Senders that are not players can only ban
 * and unban, with no permission check. Players need crosschat.ban for those subcommands; otherwise
 * they toggle their cross-server chat visibility when the hide-command setting allows it. All
 * changes go through the CrossChat plugin's ban and visibility methods, and every command path
 * returns true.
 */
package org.evteno.crosschat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class CrossChatCommand implements CommandExecutor, TabCompleter {

    private final CrossChat plugin;

    public CrossChatCommand(CrossChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Handle Console separately (Usage: /crosschat ban <player>)
        if (!(sender instanceof Player)) {
            // Non-player senders need both a subcommand and a name; anything else, including an
            // unknown subcommand, falls through to the usage line.
            if (args.length >= 2) {
                String cmd = args[0].toLowerCase();
                // The name is passed as typed; banPlayer and unbanPlayer lowercase it, so "Steve"
                // and "steve" refer to the same ban.
                String target = args[1];
                if (cmd.equals("ban")) {
                    plugin.banPlayer(target);
                    sender.sendMessage(ChatColor.GREEN + "Banned " + target + " from sending CrossChat messages.");
                    return true;
                } else if (cmd.equals("unban")) {
                    plugin.unbanPlayer(target);
                    sender.sendMessage(ChatColor.GREEN + "Unbanned " + target + " from sending CrossChat messages.");
                    return true;
                }
            }
            sender.sendMessage("Usage: /crosschat <ban|unban> <player>");
            return true;
        }

        // Run for players
        Player player = (Player) sender;
        if (args.length > 0) {
            String subCommand = args[0].toLowerCase();
            
            // Ban/Unban Logic
            if (subCommand.equals("ban")) {
                // Permission is checked before the arguments, so a player without crosschat.ban
                // gets the permission message even for "/crosschat ban" with no name.
                if (!player.hasPermission("crosschat.ban")) {
                    player.sendMessage(ChatColor.RED + "You do not have permission to ban players.");
                    return true;
                }
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /crosschat ban <player>");
                    return true;
                }
                String target = args[1];
                // The ban is stored even if no player by that name is online; the lookup below
                // only decides whether to notify someone.
                plugin.banPlayer(target);
                player.sendMessage(ChatColor.GREEN + "Successfully banned player " + target + " from CrossChat.");
                // Notify the target if they are online
                Player targetPlayer = plugin.getServer().getPlayer(target);
                if (targetPlayer != null && targetPlayer.isOnline()) {
                    // The target sees the same banned-message text that the chat listener sends,
                    // read from lang.yml with the same fallback.
                    targetPlayer.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        plugin.getLang().getString("banned-message", "&cYou are banned from sending messages to other servers.")));
                }
                return true;
            } else if (subCommand.equals("unban")) {
                if (!player.hasPermission("crosschat.ban")) {
                    player.sendMessage(ChatColor.RED + "You do not have permission to unban players.");
                    return true;
                }
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /crosschat unban <player>");
                    return true;
                }
                String target = args[1];
                plugin.unbanPlayer(target);
                player.sendMessage(ChatColor.GREEN + "Successfully unbanned player " + target + " from CrossChat.");
                // Notify the target if they are online
                Player targetPlayer = plugin.getServer().getPlayer(target);
                if (targetPlayer != null && targetPlayer.isOnline()) {
                    targetPlayer.sendMessage(ChatColor.GREEN + "You have been unbanned from sending messages to other servers.");
                }
                return true;
            } else if (subCommand.equals("toggle")) {
                // Check if command is allowed to be used
                if (plugin.getConfig().getBoolean("hide-command", true)) {
                    plugin.toggleChatVisibility(player);
                } else {
                     player.sendMessage(ChatColor.RED + "CrossChat is permanently enabled on this server.");
                }
                return true;
            }
        }
        
        // No or unknown subcommand: toggle visibility, or show the permanent status
        if (plugin.getConfig().getBoolean("hide-command", true)) {
             plugin.toggleChatVisibility(player);
        } else {
             player.sendMessage(ChatColor.YELLOW + "CrossChat is currently " + ChatColor.GREEN + "Enabled" + ChatColor.YELLOW + " permanently.");
             if (player.hasPermission("crosschat.ban")) {
                 player.sendMessage(ChatColor.YELLOW + "Admin options: /crosschat <ban|unban> <player>");
             }
        }

        // Returning true on every path means Bukkit never prints the command's usage text from
        // plugin.yml.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> completions = new ArrayList<>();

        // Example: a sender with crosschat.ban who types "u" gets only "unban". Typing nothing
        // offers ban, unban and, when hide-command is on, toggle.
        if (args.length == 1) {
            String input = args[0].toLowerCase();
            if (sender.hasPermission("crosschat.ban")) {
                if ("ban".startsWith(input)) completions.add("ban");
                if ("unban".startsWith(input)) completions.add("unban");
            }
            if (plugin.getConfig().getBoolean("hide-command", true)) {
                if ("toggle".startsWith(input)) completions.add("toggle");
            }
            return completions;
        }

        if (args.length == 2) {
            String cmd = args[0].toLowerCase();
            if (sender.hasPermission("crosschat.ban") && (cmd.equals("ban") || cmd.equals("unban"))) {
                String namePrefix = args[1].toLowerCase();
                // Online player names are matched on their prefix ignoring case, but returned with
                // their real capitalisation.
                for (Player p : plugin.getServer().getOnlinePlayers()) {
                    if (p.getName().toLowerCase().startsWith(namePrefix)) {
                        completions.add(p.getName());
                    }
                }
                return completions;
            }
        }

        // Three or more arguments, a second argument after anything but ban or unban, or a sender
        // without crosschat.ban all get no suggestions.
        return Collections.emptyList();
    }
}
