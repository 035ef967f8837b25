// Stand-in for the public CrossChat hub (not the real one): takes servers in plain JSON lines, asks
// for the HMAC-SHA256 of a nonce under the network key when it has one, refuses banned server names,
// sends the admin list, then passes each chat line to every other server.
// Usage: PublicHub <port> [key=<network key>] [admins=<player,...>] [banned=<server name,...>]
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PublicHub extends Thread {
    private final ServerSocket serverSocket;
    private final String key;
    private final List<String> admins;
    private final List<String> banned;
    private final List<PrintWriter> servers = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();

    public PublicHub(int port, String key, List<String> admins, List<String> banned) throws IOException {
        this.serverSocket = new ServerSocket(port);
        this.key = key;
        this.admins = admins;
        this.banned = banned;
        setDaemon(true);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] option = args[i].split("=", 2);
            options.put(option[0], option.length > 1 ? option[1] : "");
        }
        PublicHub hub = new PublicHub(Integer.parseInt(args[0]), options.getOrDefault("key", ""),
                names(options.get("admins")), names(options.get("banned")));
        System.out.println("Hub: listening on port " + args[0]);
        hub.run();
    }

    private static List<String> names(String list) {
        return list == null || list.isEmpty() ? List.of() : List.of(list.split(","));
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                Thread connection = new Thread(() -> serve(socket));
                connection.setDaemon(true);
                connection.start();
            }
        } catch (IOException e) {
            System.out.println("Hub: stopped (" + e.getMessage() + ")");
        }
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        PrintWriter out = null;
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            String nonce = null;
            if (!key.isEmpty()) {
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                nonce = HexFormat.of().formatHex(bytes);
                JsonObject challenge = new JsonObject();
                challenge.addProperty("type", "challenge");
                challenge.addProperty("nonce", nonce);
                out.println(challenge);
            }
            JsonObject auth = JsonParser.parseString(in.readLine()).getAsJsonObject();
            String serverName = auth.get("serverName").getAsString();
            String reason = null;
            if (banned.contains(serverName)) {
                reason = "banned";
            } else if (nonce != null && !(auth.has("response") && auth.get("response").getAsString().equals(sign(nonce)))) {
                reason = "invalid_response";
            }
            JsonObject response = new JsonObject();
            response.addProperty("type", "auth_response");
            response.addProperty("success", reason == null);
            if (reason != null) {
                response.addProperty("reason", reason);
                out.println(response);
                System.out.println("Hub: refused " + serverName + ": " + reason);
                return;
            }
            out.println(response);
            JsonObject adminList = new JsonObject();
            adminList.addProperty("type", "admin_list");
            JsonArray names = new JsonArray();
            admins.forEach(names::add);
            adminList.add("admins", names);
            out.println(adminList);
            servers.add(out);
            System.out.println("Hub: " + serverName + " joined");

            String line;
            while ((line = in.readLine()) != null) {
                JsonObject message = JsonParser.parseString(line).getAsJsonObject();
                if (message.has("type") && message.get("type").getAsString().equals("chat")) {
                    for (PrintWriter other : servers) {
                        if (other != out) other.println(line);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Hub: connection ended: " + e);
        } finally {
            servers.remove(out);
        }
    }

    private String sign(String nonce) throws Exception {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(hmac.doFinal(nonce.getBytes(StandardCharsets.UTF_8)));
    }
}
