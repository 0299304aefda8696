/*
 * Checks that block changes in one chunk appear at the same local position in the other loaded
 * overworld chunks, and how queued block work is merged, limited, dropped or retried. Changes come
 * either from players through Host.use or from direct world writes through worldSets. host.tick
 * then lets the queued tasks run before the checks, and the status reply gives task counts and
 * template size. Each test starts its own server in a fresh temporary folder and closes it through
 * try-with-resources.
 */
package com.telneto.mirrormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockMirroringTest {
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState TNT = Blocks.TNT.defaultBlockState();
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockPos CELL = new BlockPos(3, 70, 5);

    @TempDir
    Path gameDir;

    /**
     * Host.eachMirror leaves out the source chunk, so only the 24 copies are checked; the position
     * string names a failing copy in the assertion message.
     */
    private static void assertMirrored(ServerLevel level, BlockState expected, BlockPos cell) {
        Host.eachMirror(cell, pos -> assertEquals(expected, level.getBlockState(pos), pos.toString()));
    }

    /** A block the world sets on its own, which LevelSetBlockMixin hands to the mod with the hook on. */
    private static void worldSets(ServerLevel level, BlockPos pos, BlockState state) {
        MirrorMod.setBlockUpdateHookForTest(true);
        level.setBlock(pos, state, 3);
    }

    private static String status(Host host, ServerPlayer op) throws Exception {
        host.run(op.createCommandSourceStack(), "mirrormod status");
        return Host.lastMessage(op);
    }

    @Test
    void placedAndBrokenBlocksReachEveryLoadedChunk() throws Exception {
        try (Host host = Host.start(gameDir)) {
            ServerLevel level = host.overworld();
            ServerPlayer player = host.join("Alex", "en_us", false);
            // Clicking the top face of (3, 63, 5) puts the stone at (3, 64, 5), while the
            // destroyed block's air is checked at y 63. The loops check all 25 chunks, source
            // included; for example, cx = -2, cz = 1 gives (-29, 64, 21).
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

    @Test
    void laterChunkGetsTheTemplateAndUnloadedChunkDropsItsWork() throws Exception {
        try (Host host = Host.start(gameDir)) {
            ServerLevel level = host.overworld();
            ServerPlayer op = host.join("Op", "en_us", true);
            op.snapTo(160.5, 64, 0.5, 0, 0);
            host.tick(1);
            Host.use(op, Items.STONE, new BlockPos(163, 63, 5), Direction.UP);
            host.tick(10);
            worldSets(level, new BlockPos(163, 70, 5), STONE);
            // Leaving for x 320.5 (chunk 20) before any tick unloads chunk 8, which lay beside
            // chunk 10, so the task queued for it is expected to be dropped and (131, 70, 5) stays
            // air.
            op.snapTo(320.5, 64, 0.5, 0, 0);
            host.tick(10);
            assertEquals(AIR, level.getBlockState(new BlockPos(8 * 16 + 3, 70, 5)));
            // Chunk (22, 2) loads only now, beside the new chunk 20, and is expected to get both
            // template blocks: the player's stone at y 64 and the world's at y 70, at x 22 * 16 +
            // 3 = 355 and z 2 * 16 + 5 = 37.
            assertEquals(STONE, level.getBlockState(new BlockPos(22 * 16 + 3, 64, 2 * 16 + 5)));
            assertEquals(STONE, level.getBlockState(new BlockPos(22 * 16 + 3, 70, 2 * 16 + 5)));
        }
    }

    @Test
    void laterWriteToTheSameCellReplacesThePendingTask() throws Exception {
        try (Host host = Host.start(gameDir)) {
            ServerLevel level = host.overworld();
            ServerPlayer op = host.join("Op", "en_us", true);
            // Both writes come before any tick, so the second must replace the first queued task,
            // giving 24 tasks rather than 48.
            worldSets(level, CELL, STONE);
            worldSets(level, CELL, TNT);
            assertTrue(status(host, op).contains("pending block tasks: 24 in 24 chunks"));
            host.tick(10);
            assertMirrored(level, TNT, CELL);
        }
    }

    @Test
    void fullTemplateRefusesNewCellsButUpdatesKnownOnes() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/mirrormod.json"), "{\"maxTemplateEntries\": 1}");
        try (Host host = Host.start(gameDir)) {
            ServerLevel level = host.overworld();
            // With room for one entry, CELL takes it and the cell one block east is refused, so
            // its copies stay air; the later write to the known CELL still turns every copy to
            // TNT.
            worldSets(level, CELL, STONE);
            worldSets(level, CELL.offset(1, 0, 0), STONE);
            worldSets(level, CELL, TNT);
            host.tick(10);
            assertMirrored(level, TNT, CELL);
            assertMirrored(level, AIR, CELL.offset(1, 0, 0));
        }
    }

    @Test
    void doorTogglesAndPortalsAreNotMirrored() throws Exception {
        try (Host host = Host.start(gameDir)) {
            ServerLevel level = host.overworld();
            ServerPlayer op = host.join("Op", "en_us", true);
            BlockState door = Blocks.OAK_DOOR.defaultBlockState();
            // The door is copied once its placement is ticked; opening it changes only a property,
            // and the copies are expected to stay closed. Neither the fire from flint and steel
            // nor the portal block set over it reaches the copies, so the door is the one template
            // block.
            worldSets(level, CELL, door);
            host.tick(1);
            worldSets(level, CELL, door.setValue(DoorBlock.OPEN, true));
            BlockPos portal = new BlockPos(6, 64, 6);
            Host.use(op, Items.FLINT_AND_STEEL, portal.offset(0, -1, 0), Direction.UP);
            level.setBlock(portal, Blocks.NETHER_PORTAL.defaultBlockState(), 3);
            host.tick(10);
            assertMirrored(level, door, CELL);
            assertMirrored(level, AIR, portal);
            assertTrue(status(host, op).contains("template: 1 blocks"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void queuedChunkThatIsNotLoadedIsTicketedRetriedAndReleased() throws Exception {
        try (Host host = Host.start(gameDir)) {
            ServerLevel level = host.overworld();
            // Reflection adds chunk (30, 30) to the mod's loaded-chunk map although the chunk is
            // not loaded. Its task is expected to ticket the chunk, write the stone at (483, 70,
            // 485), which is 30 * 16 + 3 and 30 * 16 + 5, and release the chunk again.
            Field loaded = MirrorMod.class.getDeclaredField("LOADED_CHUNK_WORLDS");
            loaded.setAccessible(true);
            ((Map<MirrorMod.DimChunkPos, ServerLevel>) loaded.get(null))
                    .put(new MirrorMod.DimChunkPos(level.dimension(), 30, 30), level);
            worldSets(level, CELL, STONE);
            host.tick(10);
            assertMirrored(level, STONE, CELL);
            assertEquals(STONE, level.getBlockState(CELL.offset(480, 0, 480)));
            assertFalse(level.getChunkSource().hasChunk(30, 30));
        }
    }
}
