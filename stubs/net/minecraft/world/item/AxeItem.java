// Stand-in for Minecraft's AxeItem (the game is not rebuilt): only its class is tested.
package net.minecraft.world.item;

public class AxeItem extends Item {
}
