// Stand-in for Minecraft's CropBlock (the game is not rebuilt): only its class is tested.
package net.minecraft.world.level.block;

public class CropBlock extends VegetationBlock {
}
