// Stand-in for Minecraft's Registry (the game is not rebuilt): values by id, and ids by value.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class Registry<T> {
    private final Map<Identifier, T> byId = new HashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    public <V extends T> V register(String path, V value) {
        Identifier id = Identifier.withDefaultNamespace(path);
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** Null when nothing is registered under the id. */
    public T getValue(Identifier id) {
        return id == null ? null : byId.get(id);
    }

    public Identifier getKey(T value) {
        return byValue.get(value);
    }
}
