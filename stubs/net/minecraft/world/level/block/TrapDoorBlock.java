// Stand-in for Minecraft's TrapDoorBlock (the game is not rebuilt): only its class is tested.
package net.minecraft.world.level.block;

public class TrapDoorBlock extends Block {
}
