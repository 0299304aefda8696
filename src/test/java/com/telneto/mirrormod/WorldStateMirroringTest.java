/*
 * Checks that changes made at one overworld spot, by a player or by direct setBlock calls, show up
 * at each mirror position that Host.eachMirror lists for it, and one case where a change must not
 * spread. A player uses an item on FLOOR's top face, so the new block lands in CELL, the block
 * above it. Every test ticks the server between a change and its check. Sign text and jukebox
 * contents are read from the block entities, and repeater delay and water from the block states.
 */
package com.telneto.mirrormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldStateMirroringTest {
    private static final BlockPos FLOOR = new BlockPos(3, 63, 5);
    private static final BlockPos CELL = new BlockPos(3, 64, 5);

    @TempDir
    Path gameDir;

    /**
     * Always writes to the sign at CELL, never to a mirror, so text found at a mirror must have
     * been copied there.
     */
    private static void write(ServerLevel level, ServerPlayer player, String line) {
        ((SignBlockEntity) level.getBlockEntity(CELL)).updateSignText(player, true, List.of(line));
    }

    /**
     * Saves the whole block entity with metadata as a string, so contains() finds the line
     * wherever the sign text sits in the NBT.
     */
    private static String text(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos).saveWithFullMetadata(level.registryAccess()).toString();
    }

    /**
     * An empty jukebox gives an empty stack, whose item is AIR.
     */
    private static Item disc(ServerLevel level, BlockPos pos) {
        return ((JukeboxBlockEntity) level.getBlockEntity(pos)).getItem(0).getItem();
    }

    @Test
    void signTextWrittenAfterPlacingOrUsingIsMirroredAndKept() throws Exception {
        try (Host host = Host.start(gameDir)) {
            ServerLevel level = host.overworld();
            ServerPlayer player = host.join("Alex", "en_us", false);
            Host.use(player, Items.OAK_SIGN, FLOOR, Direction.UP);
            host.tick(10);
            write(level, player, "placed");
            host.tick(10);
            Host.eachMirror(CELL, pos -> assertTrue(text(level, pos).contains("placed"), pos.toString()));
            // Moving the player 160 blocks (ten chunks) east brings the mirror at CELL + 160 into
            // reach, and its sign must already hold the line.
            player.snapTo(160.5, 64, 0.5, 0, 0);
            host.tick(10);
            assertTrue(text(level, CELL.offset(160, 0, 0)).contains("placed"));
            host.tick(200);
            // After 200 more ticks, using the sign with an empty hand and writing again must reach
            // every mirror too, so edits to an existing sign are copied, not only ones made on
            // placement.
            Host.use(player, null, CELL, Direction.UP);
            write(level, player, "used");
            host.tick(10);
            Host.eachMirror(CELL, pos -> assertTrue(text(level, pos).contains("used"), pos.toString()));
        }
    }

    @Test
    void discPutInOrTakenOutIsMirroredToEveryJukebox() throws Exception {
        try (Host host = Host.start(gameDir)) {
            ServerLevel level = host.overworld();
            ServerPlayer player = host.join("Alex", "en_us", false);
            Host.use(player, Items.JUKEBOX, FLOOR, Direction.UP);
            host.tick(10);
            Host.use(player, Items.MUSIC_DISC_CAT, CELL, Direction.UP);
            host.tick(10);
            // Inserting the disc changes the jukebox's block state as well, so each mirror must
            // match both the whole state and the held disc.
            BlockState playing = level.getBlockState(CELL);
            Host.eachMirror(CELL, pos -> {
                assertEquals(playing, level.getBlockState(pos));
                assertEquals(Items.MUSIC_DISC_CAT, disc(level, pos));
            });
            // Using the jukebox with an empty hand takes the disc out, and each mirror must go
            // back to the empty state and hold AIR.
            Host.use(player, null, CELL, Direction.UP);
            host.tick(10);
            BlockState empty = level.getBlockState(CELL);
            Host.eachMirror(CELL, pos -> {
                assertEquals(empty, level.getBlockState(pos));
                assertEquals(Items.AIR, disc(level, pos));
            });
        }
    }

    @Test
    void repeaterIsPolledInItsPlacementChunkOnly() throws Exception {
        try (Host host = Host.start(gameDir)) {
            ServerLevel level = host.overworld();
            ServerPlayer player = host.join("Alex", "en_us", false);
            Host.use(player, Items.REPEATER, FLOOR, Direction.UP);
            host.tick(10);
            BlockState placed = level.getBlockState(CELL);
            // A delay of 4 set on a copy one chunk over in x and z must not spread: the copy at
            // -16 keeps the placed state, because only the placement chunk is polled. Flag 3 asks
            // for neighbour updates and a client update.
            level.setBlock(CELL.offset(16, 0, 16), placed.setValue(RepeaterBlock.DELAY, 4), 3);
            host.tick(10);
            assertEquals(placed, level.getBlockState(CELL.offset(-16, 0, 0)));
            BlockState delayed = placed.setValue(RepeaterBlock.DELAY, 3);
            // Setting delay 3 at CELL, in the placement chunk, must show at every mirror.
            level.setBlock(CELL, delayed, 3);
            host.tick(10);
            Host.eachMirror(CELL, pos -> assertEquals(delayed, level.getBlockState(pos)));
        }
    }

    @Test
    void pouredWaterAndTheFlowFoundAroundItAreMirrored() throws Exception {
        try (Host host = Host.start(gameDir)) {
            ServerLevel level = host.overworld();
            ServerPlayer player = host.join("Alex", "en_us", false);
            // Only CELL gets water from the bucket, and the two blocks east of it are set
            // directly; every mirror must still have all three in a row.
            Host.use(player, Items.WATER_BUCKET, FLOOR, Direction.UP);
            host.tick(1);
            BlockState water = Blocks.WATER.defaultBlockState();
            level.setBlock(CELL.offset(1, 0, 0), water, 3);
            level.setBlock(CELL.offset(2, 0, 0), water, 3);
            host.tick(10);
            Host.eachMirror(CELL, pos -> {
                for (int dx = 0; dx <= 2; dx++) {
                    assertEquals(water, level.getBlockState(pos.offset(dx, 0, 0)));
                }
            });
        }
    }
}
