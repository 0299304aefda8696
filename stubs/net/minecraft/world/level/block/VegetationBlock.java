// Stand-in for Minecraft's VegetationBlock (the game is not rebuilt): only its class is tested.
package net.minecraft.world.level.block;

public class VegetationBlock extends Block {
}
