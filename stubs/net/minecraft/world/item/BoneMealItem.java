// Stand-in for Minecraft's BoneMealItem (the game is not rebuilt): only its class is tested.
package net.minecraft.world.item;

public class BoneMealItem extends Item {
}
