// Stand-in for Minecraft's SpreadingSnowyBlock (the game is not rebuilt): only its class is tested.
package net.minecraft.world.level.block;

public class SpreadingSnowyBlock extends Block {
}
