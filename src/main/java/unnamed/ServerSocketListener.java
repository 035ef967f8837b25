/*
 * Runs a TCP listener on its own daemon thread and gives each accepted connection a further daemon
 * thread that reads it line by line. A line must be a JSON object whose "type" is "chat"; its
 * "player" and "message" go to the plugin's network manager as a broadcast. The constructor opens
 * the port and starts the thread, so constructing the object begins listening, and a port that
 * cannot be opened only logs a warning. A bad line is logged and skipped, and the connection stays
 * open.
 */
package unnamed;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.evteno.crosschat.CrossChat;

/**
 * Accepts connections on a local port and shows each plain JSON chat line that they send on this
 * server, as if it came from the network.
 */
public class ServerSocketListener extends Thread {
    private final CrossChat plugin;
    private ServerSocket serverSocket;

    public ServerSocketListener(CrossChat plugin, int port) {
        this.plugin = plugin;
        setDaemon(true);
        try {
            serverSocket = new ServerSocket(port);
        } catch (Exception e) {
            plugin.getLogger().warning("Socket listener could not open port " + port + ": " + e.getMessage());
            return;
        }
        start();
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                Thread handler = new Thread(() -> handle(socket));
                handler.setDaemon(true);
                handler.start();
            }
        } catch (Exception e) {
            // Any failure of accept ends the loop, so no later connection is taken.
            plugin.getLogger().warning("Socket listener error: " + e.getMessage());
        }
    }

    private void handle(Socket socket) {
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                try {
                    JsonObject msgObj = JsonParser.parseString(inputLine).getAsJsonObject();
                    if (!msgObj.has("type") || !msgObj.get("type").getAsString().equals("chat")) {
                        throw new IllegalArgumentException("not a chat message: " + inputLine);
                    }
                    // A missing player or message makes get return null, so this throws and the
                    // line is logged and skipped.
                    plugin.getNetworkManager().broadcastMessage(msgObj.get("player").getAsString(), msgObj.get("message").getAsString());
                } catch (Exception e) {
                    plugin.getLogger().warning("Error parsing socket message: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Socket listener connection error: " + e.getMessage());
        }
    }
}
