// Stand-in for Minecraft's HoeItem (the game is not rebuilt): only its class is tested.
package net.minecraft.world.item;

public class HoeItem extends Item {
}
