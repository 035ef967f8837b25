// Stand-in for the Bukkit API (not the real server): a player who holds the permissions given at join.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final Set<String> permissions;

    public Player(Server server, String name, Collection<String> permissions) {
        this.server = server;
        this.name = name;
        this.permissions = Set.copyOf(permissions);
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public boolean isOnline() {
        return server.getPlayer(name) == this;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only the permissions given at join count; Bukkit also grants permission defaults and op
        // permissions.
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        server.print(name, message);
    }
}
