// Stand-in for Minecraft's FenceGateBlock (the game is not rebuilt): only its class is tested.
package net.minecraft.world.level.block;

public class FenceGateBlock extends Block {
}
