// Stand-in game server (not a real one): loads the plugin that plugin.yml names, enables it with the
// data folder <server dir>/plugins/<name>, and drives it from console lines:
//   join <player> [permission ...]    chat <player> <message>    as <player> <command line>
//   tab <player> <command line>       stop                       any other line: a console command
// Usage: ConsoleServer <server dir> [server name, by default the directory's name]
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads only the one plugin whose plugin.yml is on its own classpath and enables it in the
 * constructor, unlike a Bukkit server, which loads each plugin jar found in its plugins folder.
 */
public class ConsoleServer extends Server {
    static {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
    }

    private final JavaPlugin plugin;

    public ConsoleServer(File serverDir, String name) throws Exception {
        super(name);
        Map<String, Object> description;
        try (InputStream in = ConsoleServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, new File(serverDir, "plugins/" + description.get("name")), description);
        sync(() -> {
            try {
                plugin.setEnabled(true);
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling", e);
                plugin.setEnabled(false);
            }
            return null;
        });
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public static void main(String[] args) throws Exception {
        File serverDir = new File(args.length > 0 ? args[0] : ".").getAbsoluteFile();
        ConsoleServer server = new ConsoleServer(serverDir, args.length > 1 ? args[1] : serverDir.getName());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.handle(line);
        }
        server.stop();
    }

    public void handle(String line) {
        String[] words = line.stripLeading().split(" +", 3);
        switch (words[0]) {
            case "" -> { }
            case "join" -> sync(() -> {
                Player player = new Player(this, words[1], words.length > 2 ? List.of(words[2].split(" +")) : List.of());
                players.put(player.getName().toLowerCase(), player);
                getPluginManager().callEvent(new PlayerJoinEvent(player));
                return null;
            });
            case "chat", "as", "tab" -> {
                Player player = words.length < 3 ? null : getPlayer(words[1]);
                if (player == null) {
                    System.out.println("Usage: " + words[0] + " <online player> <text>");
                } else if (words[0].equals("chat")) {
                    chat(player, words[2]);
                } else if (words[0].equals("as")) {
                    sync(() -> command(player, words[2]));
                } else {
                    print("tab " + player.getName(), String.join(" ", sync(() -> complete(player, words[2]))));
                }
            }
            // Any other line runs only a command of this one plugin, found through getCommand,
            // whereas a Bukkit server also offers its own built-in commands and those of every
            // other loaded plugin.
            default -> sync(() -> command(getConsoleSender(), line.trim()));
        }
    }

    /** Fires the chat event on the calling thread, as chat arrives off the main thread. */
    private void chat(Player player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            for (Player receiver : getOnlinePlayers()) {
                receiver.sendMessage("<" + player.getName() + "> " + message);
            }
        }
    }

    private boolean command(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        Command command = plugin.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private List<String> complete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        Command command = plugin.getCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void stop() {
        sync(() -> {
            plugin.setEnabled(false);
            return null;
        });
    }

    /** Runs on the main thread and waits for it, as commands and joins do. */
    private <T> T sync(Callable<T> task) {
        try {
            return getScheduler().callSyncMethod(plugin, task).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
