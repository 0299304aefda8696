// Stand-in for Minecraft's InteractionResult (the game is not rebuilt).
package net.minecraft.world;

public enum InteractionResult {
    PASS, SUCCESS
}
