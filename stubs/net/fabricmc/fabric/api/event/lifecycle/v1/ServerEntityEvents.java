// Stand-in for Fabric API's ServerEntityEvents (not served by any registry).
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Fabric API also has EQUIPMENT_CHANGE, which this stub lacks.
 */
public final class ServerEntityEvents {
    public static final Event<Load> ENTITY_LOAD = new Event<>(listeners -> (entity, world) ->
            listeners.forEach(listener -> listener.onLoad(entity, world)));
    public static final Event<Unload> ENTITY_UNLOAD = new Event<>(listeners -> (entity, world) ->
            listeners.forEach(listener -> listener.onUnload(entity, world)));

    private ServerEntityEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onLoad(Entity entity, ServerLevel world);
    }

    @FunctionalInterface
    public interface Unload {
        void onUnload(Entity entity, ServerLevel world);
    }
}
