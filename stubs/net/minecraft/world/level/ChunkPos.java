// Stand-in for Minecraft's ChunkPos (the game is not rebuilt).
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
}
