// Stand-in for Minecraft's FlintAndSteelItem (the game is not rebuilt); lighting TNT is the player action of ServerPlayer.
package net.minecraft.world.item;

public class FlintAndSteelItem extends Item {
}
