// Stand-in for Minecraft's Identifier (the game is not rebuilt): a namespace and a path.
package net.minecraft.resources;

import java.util.regex.Pattern;

public record Identifier(String getNamespace, String getPath) {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9_./-]*");

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!NAMESPACE.matcher(namespace).matches() || !PATH.matcher(path).matches()) {
            throw new IllegalArgumentException("Invalid identifier " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath("minecraft", path);
    }

    /** Null for text that is not an identifier; a bare path gets the minecraft namespace. */
    public static Identifier tryParse(String text) {
        int colon = text.indexOf(':');
        try {
            return colon < 0 ? withDefaultNamespace(text)
                    : fromNamespaceAndPath(text.substring(0, colon), text.substring(colon + 1));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    @Override
    public String toString() {
        return getNamespace + ":" + getPath;
    }
}
