// Stand-in for Minecraft's LeavesBlock (the game is not rebuilt): only its class is tested.
package net.minecraft.world.level.block;

public class LeavesBlock extends Block {
}
