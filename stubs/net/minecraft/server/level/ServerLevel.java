// Stand-in for Minecraft's ServerLevel (the game is not rebuilt): a level of the server with its
// chunk cache, its entities and its saved data. Entities join through addFreshEntity, which fires
// ENTITY_LOAD; removal fires ENTITY_UNLOAD.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final List<Entity> entities = new ArrayList<>();
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, boolean flat) {
        super(dimension, flat);
        this.server = server;
        Identifier id = dimension.identifier();
        this.dataStorage = new DimensionDataStorage(dimension == OVERWORLD ? server.getWorldPath().resolve("data")
                : server.getWorldPath().resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath()).resolve("data"));
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    /** False for a removed entity or one whose UUID is already in the level. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.stream().anyMatch(other -> other.getUUID().equals(entity.getUUID()))) {
            return false;
        }
        entities.add(entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity)) {
            ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
        }
    }

    /** The entities of the type whose position lies in the box and that pass the predicate. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> getEntities(EntityType<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity.getType() == type && box.contains(entity.getX(), entity.getY(), entity.getZ())
                    && predicate.test((T) entity)) {
                found.add((T) entity);
            }
        }
        return found;
    }

    public void tick() {
        chunkSource.updateChunks();
        for (Entity entity : new ArrayList<>(entities)) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
    }
}
