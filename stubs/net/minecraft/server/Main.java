// Stand-in for Minecraft's dedicated-server main (the game is not rebuilt): plays the loader's part,
// starts the server in the game folder given as its argument (default run/), runs 20 ticks a
// second and runs each line of standard input as a console command on the tick thread; "stop" or
// the end of input stops the server and saves.
package net.minecraft.server;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.loader.api.FabricLoader;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run");
        FabricLoader.getInstance().launch(gameDir);
        MinecraftServer server = new MinecraftServer(gameDir);
        server.start();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    lines.add(line.trim());
                }
            } catch (Exception ignored) {
            }
            lines.add("stop");
        }, "Console");
        console.setDaemon(true);
        console.start();

        while (true) {
            long tickStart = System.nanoTime();
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.equals("stop")) {
                    server.stop();
                    return;
                }
                if (!line.isEmpty()) {
                    try {
                        server.getDispatcher().execute(line, server.createCommandSourceStack());
                    } catch (CommandSyntaxException exception) {
                        System.out.println(exception.getMessage());
                    }
                }
            }
            server.tickServer();
            Thread.sleep(Math.max(0L, 50L - (System.nanoTime() - tickStart) / 1_000_000L));
        }
    }
}
