// Stand-in for Minecraft's DataFixTypes (the game is not rebuilt): no data is upgraded here.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL
}
