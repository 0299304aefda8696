/*
 * Checks the mirrorAllBlockUpdates setting. With it on, a block the world sets by itself reaches
 * every loaded chunk; with it off, the block stays in its own chunk; fire, water and wheat are not
 * taken even with it on. startAndSet writes the config before the server starts, sets the blocks,
 * then runs five ticks so queued tasks finish.
 */
package com.telneto.mirrormod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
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

    /** The world sets the blocks on its own; LevelSetBlockMixin hands them to the mod. */
    private Host startAndSet(boolean hook, Block... blocks) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // The boolean is concatenated into the JSON, giving for example {"mirrorAllBlockUpdates":
        // false}.
        Files.writeString(gameDir.resolve("config/mirrormod.json"), "{\"mirrorAllBlockUpdates\": " + hook + "}");
        Host host = Host.start(gameDir);
        for (int i = 0; i < blocks.length; i++) {
            // The i-th block goes to (i, 64, 0), so its copy in chunk (1, 0) is at (16 + i, 64,
            // 0), which is where the checks look.
            host.overworld().setBlock(new BlockPos(i, 64, 0), blocks[i].defaultBlockState(), 3);
        }
        host.tick(5);
        return host;
    }

    @Test
    void worldBlockChangeReachesEveryLoadedChunk() throws Exception {
        try (Host host = startAndSet(true, Blocks.STONE)) {
            ServerLevel level = host.overworld();
            Host.eachMirror(new BlockPos(0, 64, 0), pos -> assertEquals(Blocks.STONE, level.getBlockState(pos).getBlock()));
        }
    }

    @Test
    void worldBlockChangeStaysInItsChunkWithTheHookOff() throws Exception {
        try (Host host = startAndSet(false, Blocks.STONE)) {
            assertEquals(Blocks.AIR, host.overworld().getBlockState(new BlockPos(16, 64, 0)).getBlock());
        }
    }

    @Test
    void selfDrivenBlocksAreNotTaken() throws Exception {
        Block[] blocks = {Blocks.FIRE, Blocks.WATER, Blocks.WHEAT};
        try (Host host = startAndSet(true, blocks)) {
            for (int i = 0; i < blocks.length; i++) {
                assertEquals(Blocks.AIR, host.overworld().getBlockState(new BlockPos(16 + i, 64, 0)).getBlock(), blocks[i].toString());
            }
        }
    }
}
