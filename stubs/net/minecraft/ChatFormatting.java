// Stand-in for Minecraft's ChatFormatting (the game is not rebuilt): the colours MirrorMod uses.
package net.minecraft;

public enum ChatFormatting {
    GREEN, YELLOW, GRAY, RED, WHITE
}
