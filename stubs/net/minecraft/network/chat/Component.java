// Stand-in for Minecraft's Component (the game is not rebuilt): chat text, rendered on the server.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(fallback, key, args);
    }
}
