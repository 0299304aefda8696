// Stand-in for Minecraft's ShovelItem (the game is not rebuilt): only its class is tested.
package net.minecraft.world.item;

public class ShovelItem extends Item {
}
