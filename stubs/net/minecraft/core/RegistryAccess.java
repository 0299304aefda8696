// Stand-in for Minecraft's RegistryAccess (the game is not rebuilt): handed through to NBT reads and
// writes, which need nothing from it here.
package net.minecraft.core;

public final class RegistryAccess {
}
