// Stand-in for Minecraft's ResourceKey (the game is not rebuilt): interned, so the same registry
// and id always give the same instance and keys compare with ==.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;

/**
 * Keeps one instance per registry and id in a static map keyed by their joined text; registry keys
 * themselves sit under minecraft:root.
 */
public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();

    private final Identifier registry;
    private final Identifier identifier;

    private ResourceKey(Identifier registry, Identifier identifier) {
        this.registry = registry;
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, Identifier id) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registryKey.identifier + " / " + id,
                key -> new ResourceKey<>(registryKey.identifier, id));
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return (ResourceKey<Registry<T>>) VALUES.computeIfAbsent("minecraft:root / " + id,
                key -> new ResourceKey<>(Identifier.withDefaultNamespace("root"), id));
    }

    public Identifier identifier() {
        return identifier;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + identifier + "]";
    }
}
