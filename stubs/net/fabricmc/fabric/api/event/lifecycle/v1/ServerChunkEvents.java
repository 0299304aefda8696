// Stand-in for Fabric API's ServerChunkEvents (not served by any registry).
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ServerChunkEvents {
    public static final Event<Load> CHUNK_LOAD = new Event<>(listeners -> (world, chunk, generated) ->
            listeners.forEach(listener -> listener.onChunkLoad(world, chunk, generated)));
    public static final Event<Unload> CHUNK_UNLOAD = new Event<>(listeners -> (world, chunk) ->
            listeners.forEach(listener -> listener.onChunkUnload(world, chunk)));

    private ServerChunkEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ServerLevel world, LevelChunk chunk, boolean generated);
    }

    @FunctionalInterface
    public interface Unload {
        void onChunkUnload(ServerLevel world, LevelChunk chunk);
    }
}
