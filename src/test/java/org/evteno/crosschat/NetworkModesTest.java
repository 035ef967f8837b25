/*
 * Starts ConsoleServer instances in one JVM and checks CrossChat's host, guest and public network
 * modes end to end over local ports. Each server has its own temporary folder and its own
 * config.yml. Servers are driven by console lines such as join, chat and crosschat, and results
 * are read back by await, which polls a server's transcript for an exact line. Each server made
 * through server() is stopped after every test, as is the PublicHub when one was started.
 */
package org.evteno.crosschat;

import static org.evteno.crosschat.TestServers.await;
import static org.evteno.crosschat.TestServers.plugin;
import static org.evteno.crosschat.TestServers.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleServer;
import standin.PublicHub;
import unnamed.ConnectionManager.ConnectionStatus;

class NetworkModesTest {
    private static final String CONNECTED = "CONSOLE: [CrossChat] Current Status: Connected";
    private static final String[] HOST = {"mode: host", "host-port: 47301", "password: pw"};
    private static final String[] GUEST = {"mode: guest", "guest-ip: 127.0.0.1", "guest-port: 47301", "password: pw"};
    private static final String[] PUBLIC = {"mode: public", "public-ip: 127.0.0.1", "network-key: key"};

    @TempDir
    Path root;
    private final List<ConsoleServer> servers = new ArrayList<>();
    private PublicHub hub;

    @AfterEach
    void stopServers() throws Exception {
        // Ports are fixed, so a server or hub left running would keep 47301 or 25600 bound for the
        // next test.
        servers.forEach(ConsoleServer::stop);
        if (hub != null) hub.close();
    }

    private ConsoleServer server(String name, String... config) throws Exception {
        ConsoleServer server = start(root, name, config);
        servers.add(server);
        return server;
    }

    /** Cancels chat that starts with "secret", as another plugin might. */
    public static class Muter implements Listener {
        /**
         * LOWEST is first in the order handlers run, so the cancel is set before handlers of later
         * priorities see the event.
         */
        @EventHandler(priority = EventPriority.LOWEST)
        public void onChat(AsyncPlayerChatEvent event) {
            if (event.getMessage().startsWith("secret")) event.setCancelled(true);
        }
    }

    @Test
    void hostAndGuestsShareChatAndGuestsReconnect() throws Exception {
        ConsoleServer host = server("host", HOST);
        await(host, CONNECTED);
        ConsoleServer one = server("one", GUEST);
        ConsoleServer two = server("two", GUEST);
        // Only Gina holds crosschat.status, which the reconnect check at the end relies on to see
        // status lines addressed to her.
        one.handle("join Gina crosschat.status");
        two.handle("join Gus");
        two.handle("join Bea");
        host.handle("join Hank");
        await(one, CONNECTED);
        await(two, CONNECTED);

        one.handle("chat Gina hi from one");
        await(host, "Hank: [CrossChat] Gina >> hi from one");
        await(two, "Gus: [CrossChat] Gina >> hi from one");
        host.handle("chat Hank hi from host");
        await(one, "Gina: [CrossChat] Hank >> hi from host");
        await(two, "Gus: [CrossChat] Hank >> hi from host");

        two.handle("crosschat ban Bea");
        two.getPluginManager().registerEvents(new Muter(), two.getPlugin());
        two.handle("chat Bea banned words");
        two.handle("chat Gus secret words");
        // Sent last as a marker: once it shows on both servers, the banned and cancelled lines
        // before it would have shown too had they been passed on.
        two.handle("chat Gus last words");
        await(host, "Hank: [CrossChat] Gus >> last words");
        await(one, "Gina: [CrossChat] Gus >> last words");
        assertFalse(host.getTranscript().stream().anyMatch(line -> line.contains("banned words") || line.contains("secret")));
        assertFalse(one.getTranscript().stream().anyMatch(line -> line.contains("banned words") || line.contains("secret")));

        // Gina may already hold a Connected status line from joining, so clearing makes the next
        // two awaits match only lines printed after the restart.
        one.getTranscript().clear();
        host.stop();
        server("host", HOST);
        await(one, "Gina: [CrossChat] Current Status: Disconnected");
        await(one, "Gina: [CrossChat] Current Status: Connected");
    }

    @Test
    void hostRefusesAWrongPasswordAndIpsOffTheWhitelist() throws Exception {
        await(server("host", HOST), CONNECTED);
        ConsoleServer wrongPassword = server("wrong", "mode: guest", "guest-port: 47301", "password: nope");
        await(server("listed", "mode: host", "host-port: 47302", "ip-whitelist-enabled: true", "ip-whitelist: [192.0.2.1]"), CONNECTED);
        ConsoleServer offList = server("off", "mode: guest", "guest-port: 47302");
        // No line is awaited for a refusal, so both guests get a fixed 1.5 s to try before their
        // status is checked.
        Thread.sleep(1500);
        assertEquals(ConnectionStatus.DISCONNECTED, plugin(wrongPassword).getNetworkManager().getStatus());
        assertEquals(ConnectionStatus.DISCONNECTED, plugin(offList).getNetworkManager().getStatus());
    }

    @Test
    void publicModeCrossesTheHubAndHoldsBackAllButAdmins() throws Exception {
        // The third list makes Ada a network admin, as the polling below expects; the fourth,
        // empty here, names banned servers, as the ban test shows.
        hub = new PublicHub(25600, "key", List.of("Ada"), List.of());
        hub.start();
        ConsoleServer one = server("one", PUBLIC);
        ConsoleServer two = server("two", PUBLIC);
        one.handle("join Pat");
        one.handle("join Ada");
        two.handle("join Quinn");
        await(one, CONNECTED);
        await(two, CONNECTED);
        // Admin status may arrive after the Connected line, so this polls up to 200 × 50 ms = 10
        // s.
        for (int i = 0; i < 200 && !plugin(one).isNetworkAdmin("Ada"); i++) Thread.sleep(50);

        one.handle("chat Pat first");
        one.handle("chat Pat second");
        one.handle("chat Ada one");
        one.handle("chat Ada two");
        await(two, "Quinn: [CrossChat] Pat >> first");
        await(two, "Quinn: [CrossChat] Ada >> one");
        await(two, "Quinn: [CrossChat] Ada >> two");
        // [45][.,]\d accepts a wait from 4.0 to 5.9 seconds written with a dot or a comma.
        assertTrue(one.getTranscript().stream().anyMatch(line -> line.matches("Pat: Please wait [45][.,]\\d seconds before sending another message\\.")));
        // A held-back line is not even shown locally, unlike a banned player's chat.
        assertFalse(one.getTranscript().contains("Ada: <Pat> second"));
        assertFalse(two.getTranscript().contains("Quinn: [CrossChat] Pat >> second"));
    }

    @Test
    void aServerThatTheHubBansStopsForGood() throws Exception {
        hub = new PublicHub(25600, "", List.of(), List.of("rogue"));
        hub.start();
        ConsoleServer rogue = server("rogue", "mode: public", "public-ip: 127.0.0.1");
        await(rogue, "CONSOLE: [CrossChat] Current Status: Banned");
        // Waits up to 1 s for the client thread to end; if it were still alive afterwards, it
        // would have kept running after the ban.
        plugin(rogue).getNetworkManager().client.join(1000);
        assertFalse(plugin(rogue).getNetworkManager().client.isAlive());
    }
}
