/*
 * Opens a client socket to port 31995, where the plugin's socket listener is expected, and writes
 * two JSON chat lines with an invalid line between them. The test checks that both valid lines
 * reach the console and Alice, showing that the bad line does not end the connection. It also
 * checks that Bob, who turned network chat off, sees neither line.
 */
package org.evteno.crosschat;

import static org.evteno.crosschat.TestServers.await;
import static org.evteno.crosschat.TestServers.drain;
import static org.evteno.crosschat.TestServers.start;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleServer;

class SocketListenerTest {

    @Test
    void chatLinesOnPort31995ShowToWhoeverDidNotHideThem(@TempDir Path root) throws Exception {
        ConsoleServer server = start(root, "s", "mode: host", "host-port: 47201");
        try (Socket socket = new Socket("127.0.0.1", 31995);
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            // Players join after the socket is open but before any line is written, so both are
            // online for every broadcast.
            server.handle("join Alice");
            server.handle("join Bob");
            server.handle("as Bob crosschat toggle");
            out.println("{\"type\":\"chat\",\"player\":\"Zoe\",\"message\":\"one\"}");
            out.println("not json");
            out.println("{\"type\":\"chat\",\"player\":\"Zoe\",\"message\":\"two\"}");
            await(server, "CONSOLE: [CrossChat] Zoe >> one");
            await(server, "CONSOLE: [CrossChat] Zoe >> two");
            await(server, "Alice: [CrossChat] Zoe >> one");
            await(server, "Alice: [CrossChat] Zoe >> two");
            drain(server);
            assertFalse(server.getTranscript().stream().anyMatch(line -> line.startsWith("Bob: [CrossChat]")));
        } finally {
            server.stop();
        }
    }
}
