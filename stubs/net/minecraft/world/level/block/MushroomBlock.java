// Stand-in for Minecraft's MushroomBlock (the game is not rebuilt): only its class is tested.
package net.minecraft.world.level.block;

public class MushroomBlock extends VegetationBlock {
}
