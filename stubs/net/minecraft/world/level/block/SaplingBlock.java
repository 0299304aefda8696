// Stand-in for Minecraft's SaplingBlock (the game is not rebuilt): only its class is tested.
package net.minecraft.world.level.block;

public class SaplingBlock extends VegetationBlock {
}
