// Stand-in for Minecraft's ButtonBlock (the game is not rebuilt): only its class is tested.
package net.minecraft.world.level.block;

public class ButtonBlock extends Block {
}
