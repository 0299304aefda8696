/*
 * Tests how primed TNT in one chunk is carried to the other loaded chunks: visual primed copies,
 * explosions there, and a crater kept in the template for chunks loaded later. Most tests prime
 * TNT directly and read the number of pending mirrored explosions through
 * pendingExplosionCountForTest. They cover one entry per cell while a fuse burns, TNT at the same
 * local cell elsewhere treated as an echo, a per-tick cap, radius limits, carving when the window
 * closes, and forgetting copy explosions after a stop.
 */
package com.telneto.mirrormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TntMirroringTest {
    @TempDir
    Path gameDir;

    /**
     * The config text is written before the server starts; a non-operator player then places a
     * stone at (12, 64, 12), and one tick runs.
     */
    private Host start(String config) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/mirrormod.json"), config);
        Host host = Host.start(gameDir);
        Host.use(host.join("Alex", "en_us", false), Items.STONE, new BlockPos(12, 63, 12), Direction.UP);
        host.tick(1);
        return host;
    }

    private static PrimedTnt prime(ServerLevel level, double x, double z, int fuse) {
        PrimedTnt tnt = EntityTypes.TNT.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        tnt.snapTo(x, 64, z, 0, 0);
        tnt.setFuse(fuse);
        level.addFreshEntity(tnt);
        return tnt;
    }

    private static Block at(ServerLevel level, int x, int y, int z) {
        return level.getBlockState(new BlockPos(x, y, z)).getBlock();
    }

    private static int primedAt(ServerLevel level, int cx, int cz) {
        double x = cx * 16 + 5.5, z = cz * 16 + 5.5;
        return level.getEntities(EntityTypes.TNT, new AABB(x - 1, 63, z - 1, x + 1, 66, z + 1), e -> true).size();
    }

    /**
     * Counts the other 24 chunks whose block at local (5, 63, 5), just under a TNT primed at y 64,
     * is air.
     */
    private static int crateredChunks(ServerLevel level) {
        int count = 0;
        for (int cx = -2; cx <= 2; cx++)
            for (int cz = -2; cz <= 2; cz++)
                if ((cx != 0 || cz != 0) && at(level, cx * 16 + 5, 63, cz * 16 + 5) == Blocks.AIR) count++;
        return count;
    }

    @Test
    void litTntExplodesInEveryLoadedChunkAndTheTemplateKeepsTheCrater() throws Exception {
        try (Host host = Host.start(gameDir)) {
            ServerLevel level = host.overworld();
            ServerPlayer player = host.join("Alex", "en_us", false);
            Host.use(player, Items.TNT, new BlockPos(5, 63, 5), Direction.UP);
            host.tick(1);
            assertEquals(Blocks.TNT, at(level, 21, 64, 21));
            Host.use(player, Items.FLINT_AND_STEEL, new BlockPos(5, 64, 5), Direction.UP);
            host.tick(40);
            assertEquals(1, primedAt(level, 1, 1));
            host.tick(70);
            for (int cx = -2; cx <= 2; cx++) {
                for (int cz = -2; cz <= 2; cz++) {
                    assertEquals(Blocks.AIR, at(level, cx * 16 + 5, 64, cz * 16 + 5));
                    assertEquals(Blocks.AIR, at(level, cx * 16 + 5, 62, cz * 16 + 5));
                    assertEquals(0, primedAt(level, cx, cz));
                }
            }
            // x 200.5 lies in chunk 12, so chunks loaded now take the crater from the template:
            // air is expected at local (5, 5) of chunk 12, while local (5, 12) keeps its stone.
            player.snapTo(200.5, 64, 0.5, 0, 0);
            host.tick(30);
            assertEquals(Blocks.AIR, at(level, 197, 62, 5));
            assertEquals(Blocks.AIR, at(level, 197, 64, 5));
            assertEquals(Blocks.STONE, at(level, 197, 62, 12));
        }
    }

    @Test
    void aTntCellIsScheduledOnceWhileItsFuseBurns() throws Exception {
        try (Host host = start("{}")) {
            ServerLevel level = host.overworld();
            prime(level, 5.5, 5.5, 5);
            // A second TNT at the same cell while the first fuse burns adds no entry; once the
            // five-tick fuse is over, a new one at that cell does.
            prime(level, 5.5, 5.5, 5);
            assertEquals(1, MirrorMod.pendingExplosionCountForTest());
            host.tick(5);
            prime(level, 5.5, 5.5, 5);
            assertEquals(2, MirrorMod.pendingExplosionCountForTest());
        }
    }

    @Test
    void tntAtTheSameLocalCellOfAnotherChunkIsAnEchoUntilTheWindowCloses() throws Exception {
        try (Host host = start("{}")) {
            ServerLevel level = host.overworld();
            prime(level, 5.5, 5.5, 10);
            // (21.5, 5.5) is local (5.5, 5.5) of chunk 1, the source's own cell, so it is removed
            // as an echo after a tick and not counted. (22.5, 5.5) is one block off and is tagged
            // a source at once, giving 2.
            PrimedTnt echo = prime(level, 21.5, 5.5, 80);
            assertTrue(prime(level, 22.5, 5.5, 80).entityTags().contains("mirrored_source"));
            host.tick(1);
            assertTrue(echo.isRemoved());
            assertEquals(2, MirrorMod.pendingExplosionCountForTest());
            host.tick(70);
            // After 70 more ticks the window has closed, so the same local cell in chunk 2, at x
            // 37.5, counts as a source again.
            assertTrue(prime(level, 37.5, 5.5, 80).entityTags().contains("mirrored_source"));
            assertEquals(3, MirrorMod.pendingExplosionCountForTest());
        }
    }

    @Test
    void aChunkWhoseCopyExplodedWithinTheMatchWindowIsNotExplodedAgain() throws Exception {
        try (Host host = start("{}")) {
            ServerLevel level = host.overworld();
            prime(level, 5.5, 5.5, 30);
            primeCopy(level, -3.5);
            // The copy at x -3.5 in chunk -1 explodes right away, and the one at x 28.5 in chunk 1
            // ten ticks later, nearer the source's 30-tick fuse. Only chunk 1 is expected to be
            // spared a second explosion, keeping (21, 63, 5) as stone, while (-11, 63, 5) in chunk
            // -1 is carved.
            host.tick(10);
            primeCopy(level, 28.5);
            host.tick(50);
            assertEquals(Blocks.STONE, at(level, 21, 63, 5));
            assertEquals(Blocks.AIR, at(level, -11, 63, 5));
        }
    }

    /** A copy that explodes on the next tick, away from the local cell of the TNT at 5.5, 5.5. */
    private static void primeCopy(ServerLevel level, double x) {
        PrimedTnt copy = EntityTypes.TNT.create(level, EntitySpawnReason.MOB_SUMMONED);
        copy.snapTo(x, 64, 12.5, 0, 0);
        copy.addTag("mirrored_copy");
        copy.setFuse(1);
        level.addFreshEntity(copy);
    }

    @Test
    void mirroredExplosionsPerTickAreCapped() throws Exception {
        try (Host host = start("{\"maxTntExplosionsPerTick\": 2}")) {
            ServerLevel level = host.overworld();
            prime(level, 5.5, 5.5, 5);
            host.tick(4);
            int before = 0;
            // With a cap of 2, the count of cratered chunks may rise by at most 2 per tick and
            // must reach all 24 within 60 ticks.
            for (int i = 0; i < 60; i++) {
                host.tick(1);
                int now = crateredChunks(level);
                assertTrue(now - before <= 2);
                before = now;
            }
            assertEquals(24, before);
        }
    }

    @Test
    void chunksBeyondTheRadiusGetTheKnownCraterCarvedAndNoVisual() throws Exception {
        try (Host host = start("{\"tntExplosionChunkRadius\": 1, \"tntVisualChunkRadius\": 1}")) {
            ServerLevel level = host.overworld();
            level.setBlock(new BlockPos(21, 66, 5), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(new BlockPos(37, 66, 5), Blocks.STONE.defaultBlockState(), 3);
            prime(level, 5.5, 5.5, 40);
            host.tick(20);
            // With both radii at 1, chunk (1, 0) gets a primed visual copy and chunk (2, 0) none.
            assertEquals(1, primedAt(level, 1, 0));
            assertEquals(0, primedAt(level, 2, 0));
            host.tick(49);
            // An explosion in chunk 1 removes its extra stone at y 66. Chunk 2 only has the known
            // crater carved, so its extra stone stays while the ground at (37, 63, 5) becomes air.
            assertEquals(Blocks.AIR, at(level, 21, 66, 5));
            assertEquals(Blocks.STONE, at(level, 37, 66, 5));
            assertEquals(Blocks.AIR, at(level, 37, 63, 5));
        }
    }

    @Test
    void chunksMissedWhenTheWindowClosesGetTheCraterCarved() throws Exception {
        try (Host host = start("{\"maxTntExplosionsPerTick\": 1, \"tntLateChunkWindowTicks\": 0}")) {
            ServerLevel level = host.overworld();
            prime(level, 5.5, 5.5, 10);
            host.tick(11);
            // With a zero-tick window and one explosion per tick, the entry is gone 11 ticks after
            // priming, yet 20 more ticks still carve all 24 chunks.
            assertEquals(0, MirrorMod.pendingExplosionCountForTest());
            host.tick(20);
            assertEquals(24, crateredChunks(level));
        }
    }

    @Test
    void aCopyExplosionIsForgottenWhenTheServerStops() throws Exception {
        try (Host host = start("{}")) {
            primeCopy(host.overworld(), 21.5);
            host.tick(1);
        }
        try (Host host = start("{}")) {
            host.tick(1);
            // The copy explosion in chunk 1 is not kept over the stop, so TNT primed at (5.5, 5.5)
            // after the restart is tagged as a new source.
            assertTrue(prime(host.overworld(), 5.5, 5.5, 80).entityTags().contains("mirrored_source"));
        }
    }
}
