package org.evteno.crosschat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;

import standin.ConsoleServer;

final class TestServers {

    private TestServers() {
    }

    /** Starts a stand-in server in root/name; config.yml holds the given lines, or the default ones. */
    static ConsoleServer start(Path root, String name, String... config) throws Exception {
        if (config.length > 0) {
            Path folder = Files.createDirectories(root.resolve(name).resolve("plugins/CrossChat"));
            Files.write(folder.resolve("config.yml"), List.of(config));
        }
        return new ConsoleServer(root.resolve(name).toFile(), name);
    }

    static CrossChat plugin(ConsoleServer server) {
        return (CrossChat) server.getPlugin();
    }

    /** Waits until the main thread has run the tasks queued so far, such as a broadcast. */
    static void drain(ConsoleServer server) throws Exception {
        server.getScheduler().callSyncMethod(server.getPlugin(), () -> null).get();
    }

    /** Waits up to 10 s for the server to print the line. */
    static void await(Server server, String line) throws InterruptedException {
        for (int i = 0; i < 200 && !server.getTranscript().contains(line); i++) {
            Thread.sleep(50);
        }
        assertTrue(server.getTranscript().contains(line), () -> "no \"" + line + "\" in " + server.getTranscript());
    }
}
