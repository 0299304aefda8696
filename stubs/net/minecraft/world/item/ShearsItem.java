// Stand-in for Minecraft's ShearsItem (the game is not rebuilt): only its class is tested.
package net.minecraft.world.item;

public class ShearsItem extends Item {
}
