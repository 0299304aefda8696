// Stand-in for Minecraft's LeverBlock (the game is not rebuilt): only its class is tested.
package net.minecraft.world.level.block;

public class LeverBlock extends Block {
}
