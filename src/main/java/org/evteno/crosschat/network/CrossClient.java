/*
 * Keeps one outgoing connection to a chat relay server alive on its own thread, reconnecting five
 * seconds after every failure until shut down or banned. Each attempt performs a line-based JSON
 * handshake and then reads pushed messages, handing chat to the connection manager and replacing
 * the plugin's network admin set on admin_list. In public mode lines travel as plain JSON and,
 * when a network key is configured, the server must first send a challenge whose nonce is answered
 * with an HMAC. In guest mode every line in both directions is encrypted with the shared password.
 * Other threads send through sendChat; shutdown ends the loop.
 */
package org.evteno.crosschat.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.evteno.crosschat.CrossChat;

import unnamed.AesCrypto;
import unnamed.ConnectionManager;

public class CrossClient extends Thread {
    private final CrossChat plugin;
    private final ConnectionManager networkManager;
    private final String host;
    private final int port;
    private final String password;
    private final boolean isPublicMode;
    private final String networkKey;
    
    private volatile boolean running = true;
    private Socket socket;
    private PrintWriter out;

    public CrossClient(CrossChat plugin, ConnectionManager networkManager, String host, int port,
                       String password, boolean isPublicMode) {
        this.plugin = plugin;
        this.networkManager = networkManager;
        this.host = host;
        this.port = port;
        this.password = password;
        this.isPublicMode = isPublicMode;
        // If the key is absent or empty, public mode skips the challenge step and sends no
        // response field.
        this.networkKey = plugin.getConfig().getString("network-key", "");
    }

    // Hex-encoded HMAC-SHA256 of the message under the given key
    private static String hmacSign(String key, String message) throws java.security.InvalidKeyException, java.security.NoSuchAlgorithmException {
        // The result is 64 hex characters, two per byte of the 32-byte SHA-256 MAC.
        javax.crypto.Mac hmac = javax.crypto.Mac.getInstance("HmacSHA256");
        hmac.init(new javax.crypto.spec.SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] result = hmac.doFinal(message.getBytes(StandardCharsets.UTF_8));
        return java.util.HexFormat.of().formatHex(result);
    }

    @Override
    public void run() {
        while (running) {
            // Every attempt, including one after a dropped session, first reports DISCONNECTED
            // until the handshake succeeds.
            networkManager.setStatus(ConnectionManager.ConnectionStatus.DISCONNECTED);
            try {
                plugin.getLogger().info("Connecting to CrossChat server at " + host + ":" + port + "...");
                socket = new Socket();
                socket.setKeepAlive(true);
                // The 5000 ms limit applies only to connecting; no read timeout is set, so the
                // readLine calls below block until data arrives or the socket closes.
                socket.connect(new java.net.InetSocketAddress(host, port), 5000);

                // Autoflush makes each println leave at once, so the server sees one complete line
                // per message.
                out = new PrintWriter(socket.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                String challenge = null;
                // The challenge is read before anything is sent, so the server must open with it;
                // otherwise the first line read here is not a challenge and the attempt fails.
                if (isPublicMode && networkKey != null && !networkKey.isEmpty()) {
                    String challengeRaw = in.readLine();
                    if (challengeRaw == null) throw new Exception("Server closed connection before challenge");
                    JsonObject challengeObj = JsonParser.parseString(challengeRaw).getAsJsonObject();
                    if (!challengeObj.has("type") || !challengeObj.get("type").getAsString().equals("challenge")) {
                        throw new Exception("Expected challenge message, got: " + challengeObj);
                    }
                    // A challenge without a nonce makes this throw, which goes to the outer catch
                    // and a retry.
                    challenge = challengeObj.get("nonce").getAsString();
                }

                JsonObject authJson = new JsonObject();
                authJson.addProperty("type", "auth");
                authJson.addProperty("password", password);
                authJson.addProperty("mode", isPublicMode ? "public" : "guest");
                authJson.addProperty("serverName", plugin.getServer().getName());
                authJson.addProperty("onlineMode", plugin.getServer().getOnlineMode());

                if (challenge != null) {
                    authJson.addProperty("response", hmacSign(networkKey, challenge));
                }

                String authMessage = authJson.toString();
                // Only guest mode encrypts, and it encrypts the whole auth line, so the password
                // is never sent in plain text in that mode.
                if (!isPublicMode) {
                    authMessage = AesCrypto.encrypt(authMessage, password);
                }
                out.println(authMessage);

                String response = in.readLine();
                if (response == null) throw new Exception("Server closed connection during handshake");

                if (!isPublicMode) {
                    response = AesCrypto.decrypt(response, password);
                }

                JsonObject respJson = JsonParser.parseString(response).getAsJsonObject();
                // Anything other than an auth_response fails the attempt; a missing success field
                // also throws here.
                if (respJson.has("type") && respJson.get("type").getAsString().equals("auth_response")) {
                    boolean success = respJson.get("success").getAsBoolean();
                    if (!success) {
                        String reason = respJson.has("reason") ? respJson.get("reason").getAsString() : "unknown";
                        plugin.getLogger().warning("Connection rejected: " + reason);
                        // Only a public-mode ban ends reconnection; in guest mode, or for any
                        // other reason, the failure below leads to a retry after the five-second
                        // wait.
                        if (isPublicMode && reason.equalsIgnoreCase("banned")) {
                            networkManager.setStatus(ConnectionManager.ConnectionStatus.BANNED);
                            // The finally block still closes the socket before the outer loop
                            // exits, and the status stays BANNED.
                            break; // Banned: stop reconnecting
                        }
                        throw new Exception("Auth failed: " + reason);
                    }
                } else {
                    throw new Exception("Invalid response format during handshake");
                }

                networkManager.setStatus(ConnectionManager.ConnectionStatus.CONNECTED);
                plugin.getLogger().info("Successfully connected to CrossChat network.");

                String inputLine;
                // shutdown closes the socket, which makes a blocked readLine throw or return null
                // and ends this loop.
                while (running && (inputLine = in.readLine()) != null) {
                    // Errors are caught per line, so one malformed or undecryptable message is
                    // logged and skipped while the session stays open.
                    try {
                        String decryptedInput = inputLine;
                        if (!isPublicMode) {
                            decryptedInput = AesCrypto.decrypt(inputLine, password);
                        }

                        JsonObject msgObj = JsonParser.parseString(decryptedInput).getAsJsonObject();
                        if (msgObj.has("type")) {
                            String type = msgObj.get("type").getAsString();
                            if (type.equals("chat")) {
                                String pName = msgObj.get("player").getAsString();
                                String msg = msgObj.get("message").getAsString();
                                // Broadcast locally
                                networkManager.broadcastMessage(pName, msg);
                            } else if (type.equals("admin_list")) {
                                // Replace the local network admin cache
                                plugin.getNetworkAdmins().clear();
                                // Without an admins array the cache stays empty after the clear.
                                if (msgObj.has("admins")) {
                                    for (com.google.gson.JsonElement e : msgObj.getAsJsonArray("admins")) {
                                        // Names are lowercased, so "Alice" is stored as "alice".
                                        plugin.getNetworkAdmins().add(e.getAsString().toLowerCase());
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        plugin.getLogger().warning("Error processing received message: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                // After shutdown the closed socket causes expected errors, so they are not logged.
                if (running) {
                    plugin.getLogger().warning("Connection error: " + e.getMessage());
                }
            } finally {
                closeSocket();
            }

            // Exits without waiting when shutdown happened during the session; an interrupt during
            // the sleep below also ends the thread.
            if (!running) break;
            // Wait before reconnecting
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Synchronized with closeSocket, so out and socket cannot be nulled between the check and the
     * write; when not connected the message is dropped without notice.
     */
    public synchronized void sendChat(String playerName, String message) {
        if (out != null && socket != null && !socket.isClosed()) {
            JsonObject json = new JsonObject();
            json.addProperty("type", "chat");
            json.addProperty("player", playerName);
            json.addProperty("message", message);

            try {
                String msgToSend = json.toString();
                if (!isPublicMode) {
                    msgToSend = AesCrypto.encrypt(msgToSend, password);
                }
                synchronized (out) {
                    out.println(msgToSend);
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to send message over socket: " + e.getMessage());
            }
        }
    }

    public void shutdown() {
        this.running = false;
        closeSocket();
        // The interrupt wakes the reconnect sleep; closing the socket first unblocks a pending
        // readLine.
        this.interrupt();
    }

    /**
     * Nulling the fields lets sendChat see the connection as gone; it can run both from run's
     * finally and from shutdown, and repeated calls do nothing more.
     */
    private synchronized void closeSocket() {
        try {
            if (out != null) {
                out.close();
                out = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception ignored) {}
    }
}
