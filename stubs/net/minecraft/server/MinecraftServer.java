// Stand-in for Minecraft's dedicated server (the game is not rebuilt): the overworld (flat) and one
// empty level per data/<namespace>/dimension/<name>.json that a loaded mod ships, the player list,
// the command dispatcher, and the start, tick and stop that fire the Fabric events.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");

    private final Path worldPath;
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private int tickCount;

    public MinecraftServer(Path gameDir) throws IOException {
        this.worldPath = gameDir.resolve("world");
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, true));
        for (Path root : FabricLoader.getInstance().getModRoots()) {
            Path data = root.resolve("data");
            if (!Files.isDirectory(data)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(data, 3)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path relative = data.relativize(file);
                    String name = relative.getFileName().toString();
                    if (relative.getNameCount() == 3 && relative.getName(1).toString().equals("dimension") && name.endsWith(".json")) {
                        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath(
                                relative.getName(0).toString(), name.substring(0, name.length() - 5)));
                        levels.put(key, new ServerLevel(this, key, false));
                    }
                }
            }
        }
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, registryAccess, Commands.CommandSelection.DEDICATED);
    }

    public Path getWorldPath() {
        return worldPath;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public int getTickCount() {
        return tickCount;
    }

    /**
     * A plain list here, where the game returns a PlayerList object.
     */
    public List<ServerPlayer> getPlayerList() {
        return players;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), null, 4);
    }

    /** Loads the spawn chunks, then fires SERVER_STARTED. */
    public void start() {
        levels.values().forEach(level -> level.getChunkSource().updateChunks());
        LOGGER.info("Done: {} levels", levels.size());
        // Only SERVER_STARTED fires here; Fabric's SERVER_STARTING, which the game fires before
        // its worlds load, never fires in this stub.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    public void tickServer() {
        tickCount++;
        levels.values().forEach(ServerLevel::tick);
        // Only END_SERVER_TICK fires; unlike the game, START_SERVER_TICK and Fabric's per-world
        // tick events never fire here.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Fires SERVER_STOPPING, then saves the data storages. */
    public void stop() {
        LOGGER.info("Stopping the server");
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        // Only the data storages are saved, and SERVER_STOPPED never fires, while the game also
        // saves chunks and players and then fires SERVER_STOPPED.
        levels.values().forEach(level -> level.getDataStorage().saveAndJoin());
    }

    /** A player joins the overworld at its spawn, on the flat world's surface. */
    public ServerPlayer addPlayer(String name, String language, boolean operator) {
        ServerPlayer player = new ServerPlayer(overworld(), name, language, operator);
        player.snapTo(0.5, 64.0, 0.5, 0.0F, 0.0F);
        players.add(player);
        LOGGER.info("{} joined the game", name);
        return player;
    }
}
