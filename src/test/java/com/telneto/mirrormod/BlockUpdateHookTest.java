package com.telneto.mirrormod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockUpdateHookTest {
    @TempDir
    Path gameDir;

    /** What LevelSetBlockMixin does at the RETURN of Level#setBlock. */
    private static void setBlockThroughHook(ServerLevel level, BlockPos pos, Block block) {
        if (level.setBlock(pos, block.defaultBlockState(), 3, 512) && MirrorMod.isBlockUpdateHookEnabled()) {
            MirrorMod.mirrorExternalBlockChange(level, pos, block.defaultBlockState());
        }
    }

    @Test
    void worldBlockChangeReachesEveryLoadedChunk() throws Exception {
        try (Host host = Host.start(gameDir)) {
            MirrorMod.setBlockUpdateHookForTest(true);
            ServerLevel level = host.overworld();
            setBlockThroughHook(level, new BlockPos(3, 64, 5), Blocks.STONE);
            host.tick(5);
            for (int cx = -2; cx <= 2; cx++) {
                for (int cz = -2; cz <= 2; cz++) {
                    assertEquals(Blocks.STONE, level.getBlockState(new BlockPos(cx * 16 + 3, 64, cz * 16 + 5)).getBlock());
                }
            }
        } finally {
            MirrorMod.setBlockUpdateHookForTest(false);
        }
    }

    @Test
    void selfDrivenBlocksAreNotTaken() throws Exception {
        Block[] blocks = {Blocks.FIRE, Blocks.WATER, Blocks.WHEAT};
        try (Host host = Host.start(gameDir)) {
            MirrorMod.setBlockUpdateHookForTest(true);
            ServerLevel level = host.overworld();
            for (int i = 0; i < blocks.length; i++) {
                setBlockThroughHook(level, new BlockPos(i, 64, 0), blocks[i]);
            }
            host.tick(5);
            for (int i = 0; i < blocks.length; i++) {
                assertEquals(Blocks.AIR, level.getBlockState(new BlockPos(16 + i, 64, 0)).getBlock(), blocks[i].toString());
            }
        } finally {
            MirrorMod.setBlockUpdateHookForTest(false);
        }
    }
}
