// Stand-in for the Minecraft dedicated server's main class. It loads every mod whose fabric.mod.json is
// on the classpath, starts the server in the world folder (the argument, default ./world) and reads
// lines from standard input until the input ends or /stop:
//   join NAME          NAME connects
//   /LINE              the console runs LINE
//   NAME /LINE         that player runs LINE
//   NAME click SLOT    that player clicks SLOT of the screen they have open
// Before it reads the next line it waits until the server thread has been idle for a moment, so the
// replies that the mods hand back to it are printed in the same order on every run.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;

public final class Main {
    private static final long QUIET_MILLIS = 300;
    private static boolean modsInitialized;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        MinecraftServer server = start(Path.of(args.length > 0 ? args[0] : "world"));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.isRunning() && (line = input.readLine()) != null) {
            handle(server, line);
            server.awaitQuiet(QUIET_MILLIS);
        }
        server.stop();
        System.exit(0);
    }

    /** Mods are initialised once per process, as Fabric does; each server start fires SERVER_STARTING again. */
    public static synchronized MinecraftServer start(Path world) {
        if (!modsInitialized) {
            modsInitialized = true;
            FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        }
        return new MinecraftServer(world);
    }

    /** Queues one input line onto the server thread. */
    public static CompletableFuture<Void> handle(MinecraftServer server, String line) {
        return server.submit(() -> {
            String text = line.strip();
            String[] words = text.split(" ", 2);
            ServerPlayer player = server.getPlayerList().getPlayerByName(words[0]);
            if (text.isEmpty()) {
                return;
            } else if (text.startsWith("/")) {
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), text);
            } else if (words[0].equals("join") && words.length == 2) {
                server.join(words[1].strip());
            } else if (player != null && words.length == 2 && words[1].startsWith("click ") && player.containerMenu != null) {
                player.containerMenu.clicked(Integer.parseInt(words[1].substring(6).strip()), 0, ContainerInput.PICKUP, player);
            } else if (player != null && words.length == 2 && words[1].startsWith("/")) {
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), words[1]);
            } else {
                server.sendConsoleMessage("failure: cannot read '" + text + "'");
            }
        });
    }
}
