// Stand-in for Minecraft's EntitySpawnReason (the game is not rebuilt).
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    MOB_SUMMONED, SPAWN_ITEM_USE
}
