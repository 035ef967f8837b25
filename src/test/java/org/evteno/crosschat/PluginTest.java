/*
 * Starts ConsoleServer instances with CrossChat loaded and checks its behaviour on a single
 * server. The tests cover the files written on enable and disable, the ban, unban and toggle
 * commands, tab completion, a banned player's chat and what a joining player sees. Commands are
 * fed in as console lines, and outcomes are read from each server's transcript. A line that must
 * appear is awaited; a line that must be absent is checked after drain has let the main thread
 * finish its queued tasks.
 */
package org.evteno.crosschat;

import static org.evteno.crosschat.TestServers.await;
import static org.evteno.crosschat.TestServers.drain;
import static org.evteno.crosschat.TestServers.plugin;
import static org.evteno.crosschat.TestServers.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleServer;
import unnamed.ConnectionManager.ConnectionStatus;

class PluginTest {
    /**
     * One string with a newline still gives two YAML lines, because start writes each argument as
     * it is.
     */
    private static final String HOST = "mode: host\nhost-port: 47101";

    @TempDir
    Path root;
    private final List<ConsoleServer> servers = new ArrayList<>();

    @AfterEach
    void stopServers() {
        servers.forEach(ConsoleServer::stop);
    }

    private ConsoleServer server(String name, String... config) throws Exception {
        ConsoleServer server = start(root, name, config);
        servers.add(server);
        return server;
    }

    @Test
    void enablingWritesDefaultsAndDisablingClosesAndSaves() throws Exception {
        ConsoleServer server = server("s");
        Path folder = root.resolve("s/plugins/CrossChat");
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()), Files.readString(folder.resolve("config.yml")));
        assertTrue(Files.exists(folder.resolve("lang.yml")));
        // The bans file starts empty, and disabling writes the empty list checked below.
        assertEquals("", Files.readString(folder.resolve("bans.yml")));
        assertTrue(plugin(server).getNetworkManager().client.isAlive());

        server.stop();
        assertNull(plugin(server).getNetworkManager().client);
        assertEquals(ConnectionStatus.DISCONNECTED, plugin(server).getNetworkManager().getStatus());
        // SnakeYAML writes an empty list as [] even in block style.
        assertEquals("banned-players: []\n", Files.readString(folder.resolve("bans.yml")));
    }

    @Test
    void banAndUnbanWriteBansAndTellTheTarget() throws Exception {
        ConsoleServer server = server("s", HOST);
        Path bans = root.resolve("s/plugins/CrossChat/bans.yml");
        server.handle("join Alice crosschat.ban");
        server.handle("join Bob");
        server.handle("as Bob crosschat ban Alice");
        await(server, "Bob: You do not have permission to ban players.");
        server.handle("as Alice crosschat ban");
        await(server, "Alice: Usage: /crosschat ban <player>");

        server.handle("as Alice crosschat ban Bob");
        // Zed and Carl never joined, so a ban takes any name; of the three, only Bob is online to
        // be told.
        server.handle("crosschat ban Zed");
        server.handle("crosschat ban Carl");
        await(server, "Bob: You are banned from sending messages to other servers.");
        // Banned as Bob, Zed, Carl, the names are saved in lower case and in alphabetical order.
        assertEquals("banned-players:\n- bob\n- carl\n- zed\n", Files.readString(bans));

        server.handle("as Alice crosschat unban BOB");
        server.handle("crosschat unban carl");
        await(server, "Bob: You have been unbanned from sending messages to other servers.");
        await(server, "CONSOLE: Unbanned carl from sending CrossChat messages.");
        assertEquals("banned-players:\n- zed\n", Files.readString(bans));
        // The console gets a usage line naming both subcommands, unlike the one Alice got for the
        // same ban without a name.
        server.handle("crosschat ban");
        await(server, "CONSOLE: Usage: /crosschat <ban|unban> <player>");
    }

    @Test
    void toggleHidesNetworkChatUnlessItIsPermanent() throws Exception {
        ConsoleServer server = server("s", HOST);
        server.handle("join Alice");
        server.handle("join Bob");
        server.handle("as Alice crosschat toggle");
        // A bare crosschat reports the sender's state, as the permanent server shows below, so
        // these two runs leave Bob seeing network chat.
        server.handle("as Bob crosschat");
        server.handle("as Bob crosschat");
        plugin(server).getNetworkManager().broadcastMessage("Zoe", "hi");
        await(server, "Bob: [CrossChat] Zoe >> hi");
        // Lets the queued broadcast reach every player before checking that Alice got nothing.
        drain(server);
        assertFalse(server.getTranscript().contains("Alice: [CrossChat] Zoe >> hi"));
        server.stop();

        // Reuses port 47101, freed by the stop just before; hide-command: false makes CrossChat
        // permanent, so toggling is refused.
        ConsoleServer permanent = server("p", HOST, "hide-command: false");
        permanent.handle("join Alice");
        permanent.handle("as Alice crosschat toggle");
        permanent.handle("as Alice crosschat");
        await(permanent, "Alice: CrossChat is permanently enabled on this server.");
        await(permanent, "Alice: CrossChat is currently Enabled permanently.");
        plugin(permanent).getNetworkManager().broadcastMessage("Zoe", "hi");
        await(permanent, "Alice: [CrossChat] Zoe >> hi");
    }

    @Test
    void tabCompletionOffersOnlyWhatTheSenderMayUse() throws Exception {
        ConsoleServer server = server("s", HOST);
        server.handle("join Alice crosschat.ban");
        server.handle("join Bob");
        server.handle("tab Alice crosschat ");
        server.handle("tab Bob crosschat ");
        server.handle("tab Alice crosschat un");
        server.handle("tab Alice crosschat ban b");
        server.handle("tab Bob crosschat ban ");
        assertEquals(List.of("tab Alice: ban unban toggle", "tab Bob: toggle", "tab Alice: unban", "tab Alice: Bob", "tab Bob: "),
                completions(server));

        // Port 47102, since the first server still holds 47101; with the command permanent, toggle
        // is not offered either.
        ConsoleServer permanent = server("p", "mode: host", "host-port: 47102", "hide-command: false");
        permanent.handle("join Bob");
        permanent.handle("tab Bob crosschat ");
        assertEquals(List.of("tab Bob: "), completions(permanent));
    }

    private static List<String> completions(ConsoleServer server) {
        return server.getTranscript().stream().filter(line -> line.startsWith("tab ")).toList();
    }

    @Test
    void bannedPlayersChatStaysLocal() throws Exception {
        ConsoleServer server = server("s", HOST);
        server.handle("join Alice");
        server.handle("join Bob");
        server.handle("crosschat ban Bob");
        server.handle("chat Bob hello");
        await(server, "Bob: You are banned from sending messages to other servers.");
        // The banned player's chat still shows on his own server.
        await(server, "Alice: <Bob> hello");
    }

    @Test
    void joinShowsStatusAfterFiveTicksAndResetsVisibility() throws Exception {
        ConsoleServer server = server("s", HOST, "hidden-by-default: true");
        await(server, "CONSOLE: [CrossChat] Current Status: Connected");
        server.handle("join Alice crosschat.status");
        server.handle("join Bob");
        // Checked straight after the join: the status comes from a later task, so it must not be
        // there yet.
        assertFalse(server.getTranscript().contains("Alice: [CrossChat] Current Status: Connected"));
        await(server, "Alice: [CrossChat] Current Status: Connected");

        server.handle("as Bob crosschat toggle");
        // Joining again puts Bob back to the hidden-by-default state, undoing the toggle that had
        // let him see network chat.
        server.handle("join Bob");
        plugin(server).getNetworkManager().broadcastMessage("Zoe", "hi");
        // Awaited as a sign the broadcast ran; drain then lets any remaining queued tasks finish.
        await(server, "CONSOLE: [CrossChat] Zoe >> hi");
        drain(server);
        assertFalse(server.getTranscript().stream().anyMatch(line -> line.startsWith("Bob: [CrossChat]")));
    }
}
