// Stand-in for Minecraft's ServerChunkCache (the game is not rebuilt): which chunks of a level are
// loaded. The overworld's 5x5 spawn chunks, the chunks within 2 of a player and ticketed chunks
// stay loaded; the rest unload on the next update. Tickets with a timeout end after it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;
    private final Map<ChunkPos, LevelChunk> loaded = new LinkedHashMap<>();
    /** Ticketed chunk -> the tick its ticket ends. */
    private final Map<ChunkPos, Long> tickets = new HashMap<>();
    private final Set<ChunkPos> generated = new HashSet<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** Null while the chunk is not loaded. */
    public LevelChunk getChunkNow(int x, int z) {
        return loaded.get(new ChunkPos(x, z));
    }

    public boolean hasChunk(int x, int z) {
        return loaded.containsKey(new ChunkPos(x, z));
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        long until = type.timeout() > 0 ? level.getServer().getTickCount() + type.timeout() : Long.MAX_VALUE;
        square(pos, radius, chunk -> tickets.put(chunk, until));
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        square(pos, radius, tickets::remove);
    }

    /** Nothing to send: no client is connected to the stand-in. */
    public void blockChanged(BlockPos pos) {
    }

    /** Loads every chunk that something holds and unloads the others, firing the chunk events. */
    public void updateChunks() {
        long now = level.getServer().getTickCount();
        tickets.values().removeIf(until -> until < now);
        Set<ChunkPos> wanted = new HashSet<>(tickets.keySet());
        if (level.dimension() == Level.OVERWORLD) {
            square(new ChunkPos(0, 0), 2, wanted::add);
        }
        for (ServerPlayer player : level.getServer().getPlayerList()) {
            if (player.level() == level) {
                square(player.chunkPosition(), 2, wanted::add);
            }
        }
        for (ChunkPos pos : new ArrayList<>(loaded.keySet())) {
            if (!wanted.contains(pos)) {
                ServerChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(level, loaded.remove(pos));
            }
        }
        for (ChunkPos pos : wanted) {
            if (!loaded.containsKey(pos)) {
                LevelChunk chunk = new LevelChunk(level, pos);
                loaded.put(pos, chunk);
                ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk, generated.add(pos));
            }
        }
    }

    private static void square(ChunkPos center, int radius, Consumer<ChunkPos> action) {
        for (int x = center.x() - radius; x <= center.x() + radius; x++) {
            for (int z = center.z() - radius; z <= center.z() + radius; z++) {
                action.accept(new ChunkPos(x, z));
            }
        }
    }
}
