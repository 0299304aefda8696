/*
 * Tests the copying of entities. An armor stand placed by a player appears in every chunk of the
 * 5x5 area, and its copies carry the mirrored_copy tag. Killing one copy removes only that copy,
 * while killing the original removes the rest. Zombies are expected to be copied only when they
 * stand beside a spawner a player placed.
 */
package com.telneto.mirrormod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntityMirroringTest {
    /**
     * Spans x and z from -100 to 100, covering chunks -2 to 2, which are blocks -32 to 47.
     */
    private static final AABB WORLD = new AABB(-100, 0, -100, 100, 100, 100);

    @TempDir
    Path gameDir;

    private static <T extends Entity> List<T> all(ServerLevel level, EntityType<T> type) {
        return level.getEntities(type, WORLD, e -> true);
    }

    @Test
    void anArmorStandIsCopiedToEveryLoadedChunkAndKillingItRemovesTheCopies() throws Exception {
        try (Host host = Host.start(gameDir)) {
            ServerLevel level = host.overworld();
            ServerPlayer player = host.join("Alex", "en_us", false);
            Host.use(player, Items.STONE, new BlockPos(12, 63, 12), Direction.UP);
            host.tick(1);
            Host.use(player, Items.ARMOR_STAND, new BlockPos(3, 63, 3), Direction.UP);
            host.tick(5);
            for (int cx = -2; cx <= 2; cx++) {
                for (int cz = -2; cz <= 2; cz++) {
                    AABB cell = new AABB(cx * 16 + 3, 64, cz * 16 + 3, cx * 16 + 4, 65, cz * 16 + 4);
                    // Each box is one block at local (3, 3) and y 64, above the clicked block, and
                    // must hold exactly one stand.
                    assertEquals(1, level.getEntities(EntityTypes.ARMOR_STAND, cell, e -> true).size());
                }
            }
            all(level, EntityTypes.ARMOR_STAND).stream()
                    .filter(e -> e.entityTags().contains("mirrored_copy")).findFirst().orElseThrow().kill();
            // 25 stands before, less the one killed copy.
            assertEquals(24, all(level, EntityTypes.ARMOR_STAND).size());
            ArmorStand original = level.getEntities(EntityTypes.ARMOR_STAND, new AABB(3, 64, 3, 4, 65, 4), e -> true).get(0);
            original.kill();
            assertEquals(0, all(level, EntityTypes.ARMOR_STAND).size());
        }
    }

    @Test
    void onlyMobsBesideAPlayerPlacedSpawnerAreCopied() throws Exception {
        try (Host host = Host.start(gameDir)) {
            ServerLevel level = host.overworld();
            ServerPlayer player = host.join("Alex", "en_us", false);
            Host.use(player, Items.SPAWNER, new BlockPos(3, 63, 3), Direction.UP);
            host.tick(5);
            spawnZombie(level, 20.5, 4.5);
            spawnZombie(level, 12.5, 12.5);
            host.tick(5);
            // The zombies at (20.5, 4.5) and (12.5, 12.5) are away from the spawner at (3, 64, 3)
            // and stay single.
            assertEquals(2, all(level, EntityTypes.ZOMBIE).size());
            spawnZombie(level, 4.5, 4.5);
            host.tick(5);
            // The zombie at (4.5, 4.5) is beside the spawner and gains 24 copies, so 2 + 1 + 24 =
            // 27. One copy sits at local (4, 4) of chunk (-2, -2), which is x and z -28.
            assertEquals(27, all(level, EntityTypes.ZOMBIE).size());
            assertEquals(1, level.getEntities(EntityTypes.ZOMBIE, new AABB(-28, 64, -28, -27, 65, -27), e -> true).size());
        }
    }

    private static void spawnZombie(ServerLevel level, double x, double z) {
        Entity zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.MOB_SUMMONED);
        zombie.snapTo(x, 64, z, 0, 0);
        level.addFreshEntity(zombie);
    }
}
