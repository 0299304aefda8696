package com.telneto.mirrormod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockMirroringTest {
    @TempDir
    Path gameDir;

    @Test
    void placedAndBrokenBlocksReachEveryLoadedChunk() throws Exception {
        try (Host host = Host.start(gameDir)) {
            ServerLevel level = host.overworld();
            ServerPlayer player = host.join("Alex", "en_us", false);
            Host.use(player, Items.STONE, new BlockPos(3, 63, 5), Direction.UP);
            player.destroyBlock(new BlockPos(7, 63, 7));
            host.tick(3);
            for (int cx = -2; cx <= 2; cx++) {
                for (int cz = -2; cz <= 2; cz++) {
                    assertEquals(Blocks.STONE, level.getBlockState(new BlockPos(cx * 16 + 3, 64, cz * 16 + 5)).getBlock());
                    assertEquals(Blocks.AIR, level.getBlockState(new BlockPos(cx * 16 + 7, 63, cz * 16 + 7)).getBlock());
                }
            }
        }
    }
}
