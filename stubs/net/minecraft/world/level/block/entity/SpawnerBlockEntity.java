// Stand-in for Minecraft's SpawnerBlockEntity (the game is not rebuilt): marks a spawner's cell;
// mobs are spawned beside it by the caller.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class SpawnerBlockEntity extends BlockEntity {
    public SpawnerBlockEntity(BlockPos pos) {
        super("mob_spawner", pos);
    }
}
