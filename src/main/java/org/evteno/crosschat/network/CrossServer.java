/*
 * Accepts incoming connections from chat clients on a port, optionally filtered by an IP
 * whitelist, and serves each on its own ClientHandler thread. A handler reads one
 * password-encrypted auth line and joins the shared clients list only after a matching password is
 * answered with a success reply. It then shows each incoming chat line locally and relays it,
 * re-encrypted, to every other joined client. broadcastChat pushes locally produced chat to all
 * joined clients. shutdown closes the listener and every handler; run's finally also calls it, so
 * a listener failure tears everything down and reports DISCONNECTED.
 */
package org.evteno.crosschat.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.evteno.crosschat.CrossChat;

import unnamed.AesCrypto;
import unnamed.ConnectionManager;

public class CrossServer extends Thread {
    final CrossChat plugin;
    final ConnectionManager networkManager;
    private final int port;
    final String password;
    private final Set<String> ipWhitelist;
    private final boolean whitelistEnabled;
    
    private ServerSocket serverSocket;
    private volatile boolean running = true;
    
    /**
     * Copy-on-write lets broadcast loops iterate over a snapshot while handler threads add or
     * remove themselves concurrently, without ConcurrentModificationException.
     */
    final List<ClientHandler> clients = new CopyOnWriteArrayList<>();

    public CrossServer(CrossChat plugin, ConnectionManager networkManager, int port, String password) {
        this.plugin = plugin;
        this.networkManager = networkManager;
        this.port = port;
        this.password = password;

        List<String> whitelist = plugin.getConfig().getStringList("ip-whitelist");
        this.ipWhitelist = ConcurrentHashMap.newKeySet();
        if (whitelist != null) {
            for (String ip : whitelist) {
                this.ipWhitelist.add(ip.trim().toLowerCase());
            }
        }
        this.whitelistEnabled = plugin.getConfig().getBoolean("ip-whitelist-enabled", false);
    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket(port);
            // CONNECTED means only that the port is bound; it does not depend on any client having
            // joined.
            networkManager.setStatus(ConnectionManager.ConnectionStatus.CONNECTED);
            
            if (whitelistEnabled) {
                plugin.getLogger().info("IP whitelist enabled with " + ipWhitelist.size() + " entries");
            } else {
                plugin.getLogger().warning("IP whitelist is DISABLED - any server can connect. Enable ip-whitelist-enabled in config.yml");
            }
            
            while (running) {
                // Blocks until a peer connects; closing serverSocket in shutdown makes this throw,
                // and since running is then false nothing is logged.
                Socket clientSocket = serverSocket.accept();
                String remoteIp = clientSocket.getInetAddress().getHostAddress().toLowerCase();
                
                if (whitelistEnabled && !ipWhitelist.contains(remoteIp)) {
                    plugin.getLogger().warning("Rejected connection from non-whitelisted IP: " + remoteIp);
                    // A rejected peer is closed before any line is read or sent.
                    clientSocket.close();
                    continue;
                }
                
                ClientHandler handler = new ClientHandler(clientSocket);
                // The handler is not in clients yet, so it receives no broadcasts before it
                // authenticates.
                handler.start();
            }
        } catch (Exception e) {
            if (running) {
                plugin.getLogger().warning("CrossChat Server error: " + e.getMessage());
            }
        } finally {
            shutdown();
        }
    }

    public void broadcastChat(String playerName, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("type", "chat");
        json.addProperty("player", playerName);
        json.addProperty("message", message);
        String msgStr = json.toString();

        // Each client encrypts the same plain JSON on its own through sendMessage.
        for (ClientHandler client : clients) {
            client.sendMessage(msgStr);
        }
    }

    /**
     * May run twice, from outside and from run's finally; on the second pass the socket is already
     * closed and the list is empty.
     */
    public void shutdown() {
        this.running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Exception ignored) {}

        // close removes each handler from clients during this loop, which the snapshot iteration
        // tolerates.
        for (ClientHandler client : clients) {
            client.close();
        }
        clients.clear();
        networkManager.setStatus(ConnectionManager.ConnectionStatus.DISCONNECTED);
    }

    class ClientHandler extends Thread {
        private final Socket socket;
        private PrintWriter out;
        private BufferedReader in;
        private volatile boolean active = true;

        public ClientHandler(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                out = new PrintWriter(socket.getOutputStream(), true);
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                String inputLine = in.readLine();
                if (inputLine == null) {
                    close();
                    return;
                }

                // The first line must be the encrypted auth message; any failure in decrypting or
                // parsing it ends in the catch and closes the connection.
                String decrypted = AesCrypto.decrypt(inputLine, password);
                JsonObject authJson = JsonParser.parseString(decrypted).getAsJsonObject();

                if (authJson.has("type") && authJson.get("type").getAsString().equals("auth")) {
                    // A missing password field is compared as an empty string.
                    String providedPassword = authJson.has("password") ? authJson.get("password").getAsString() : "";
                    if (password.equals(providedPassword)) {
                        JsonObject responseJson = new JsonObject();
                        responseJson.addProperty("type", "auth_response");
                        responseJson.addProperty("success", true);
                        
                        String encResponse = AesCrypto.encrypt(responseJson.toString(), password);
                        out.println(encResponse);
                        
                        // Joining only after the success reply is written keeps broadcasts from
                        // reaching the socket before the handshake finishes.
                        clients.add(this);
                        plugin.getLogger().info("Accepted CrossChat connection from " + socket.getRemoteSocketAddress());
                        
                        while (active && (inputLine = in.readLine()) != null) {
                            try {
                                // Errors are caught per line, so a bad message is logged and the
                                // connection stays open.
                                String messageDecrypted = AesCrypto.decrypt(inputLine, password);
                                JsonObject msgObj = JsonParser.parseString(messageDecrypted).getAsJsonObject();
                                if (msgObj.has("type") && msgObj.get("type").getAsString().equals("chat")) {
                                    String playerName = msgObj.get("player").getAsString();
                                    String message = msgObj.get("message").getAsString();
                                    
                                    // Broadcast locally
                                    networkManager.broadcastMessage(playerName, message);
                                    
                                    // Relay to the other connected clients
                                    for (ClientHandler client : clients) {
                                        if (client != this) {
                                            // The decrypted text is relayed and sendMessage
                                            // encrypts it again for each recipient; the sender is
                                            // skipped so it gets no echo.
                                            client.sendMessage(messageDecrypted);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                plugin.getLogger().warning("Error parsing client message: " + e.getMessage());
                            }
                        }
                    } else {
                        JsonObject errorJson = new JsonObject();
                        errorJson.addProperty("type", "auth_response");
                        errorJson.addProperty("success", false);
                        errorJson.addProperty("reason", "invalid_password");
                        String encError = AesCrypto.encrypt(errorJson.toString(), password);
                        out.println(encError);
                        close();
                    }
                } else {
                    close();
                }
            } catch (Exception e) {
                close();
            } finally {
                // Runs on every exit path, so the handler always leaves clients; repeated close
                // calls do nothing more.
                close();
            }
        }

        public void sendMessage(String plainJson) {
            // out is null until run creates it, so a message sent earlier is skipped; send errors
            // are swallowed so one broken client cannot stop a broadcast loop.
            if (out != null) {
                try {
                    String encryptedJson = AesCrypto.encrypt(plainJson, password);
                    // The accept thread's broadcasts and other handlers' relays can write to this
                    // writer at the same time; the lock keeps each line whole.
                    synchronized (out) {
                        out.println(encryptedJson);
                    }
                } catch (Exception ignored) {}
            }
        }

        public void close() {
            active = false;
            // Removing the handler first stops further broadcasts to it while its streams are
            // closed.
            clients.remove(this);
            try {
                // The socket goes first: closing the reader waits on a readLine that only a closed
                // socket ends.
                if (socket != null) socket.close();
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception ignored) {}
        }
    }
}
