/*
 * Tests how start-up handles config/mirrormod.json and what survives a restart. A first start
 * writes the defaults of a new MirrorConfig. A file that is present is read and its out-of-range
 * values clamped without the file being rewritten, while an empty, truncated or wrongly typed file
 * gives all defaults. The last test runs three servers one after another in the same folder to
 * follow the template, the on/off flag and void worlds across stops.
 */
package com.telneto.mirrormod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.telneto.mirrormod.config.MirrorConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartAndConfigTest {
    @TempDir
    Path gameDir;

    private Path configFile() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        return gameDir.resolve("config/mirrormod.json");
    }

    @Test
    void firstStartRegistersCommandsAndWritesDefaultConfig() throws Exception {
        try (Host host = Host.start(gameDir)) {
            // 1 is the command's result when run from the server's own source, before any player
            // has joined.
            assertEquals(1, host.run(host.server.createCommandSourceStack(), "mirrormod status"));
            // Comparing parsed trees ignores key order and formatting in the written file.
            assertEquals(JsonParser.parseString(new Gson().toJson(new MirrorConfig())),
                    JsonParser.parseString(Files.readString(configFile())));
        }
    }

    @Test
    void laterStartReadsAndClampsInOrderButKeepsTheFile() throws Exception {
        String json = "{\"budgetTotalMs\": 100, \"budgetBlocksMs\": 60, \"budgetEntitiesMs\": 3, \"budgetTntMs\": NaN,"
                + " \"maxEntityTasks\": -3, \"tntExplosionPower\": 100, \"tntLateChunkWindowTicks\": 30000,"
                + " \"tntVisualExtraFuse\": 100, \"selfExplosionMemoryTicks\": 0, \"selfExplosionMatchTicks\": 5,"
                + " \"debugLogging\": true}";
        Files.writeString(configFile(), json);
        try (Host host = Host.start(gameDir)) {
            MirrorConfig config = MirrorMod.config();
            // Expected results: budgetTotalMs 100 becomes 45.0 and budgetBlocksMs 60 then equals
            // that total. NaN gives 0.5, -3 gives 0, power 100 gives 64, the 30000 window gives
            // 20000, visual extra fuse 100 gives 20020, memory 0 gives 1 and match 5 gives 1.
            // maxTemplateEntries, absent from the file, keeps 200000.
            assertEquals(45.0, config.budgetTotalMs);
            assertEquals(45.0, config.budgetBlocksMs);
            assertEquals(3.0, config.budgetEntitiesMs);
            assertEquals(0.5, config.budgetTntMs);
            assertEquals(0, config.maxEntityTasks);
            assertEquals(64.0F, config.tntExplosionPower);
            assertEquals(20_000, config.tntLateChunkWindowTicks);
            assertEquals(20_020, config.tntVisualExtraFuse);
            assertEquals(1, config.selfExplosionMemoryTicks);
            assertEquals(1, config.selfExplosionMatchTicks);
            assertEquals(true, config.debugLogging);
            assertEquals(200_000, config.maxTemplateEntries);
        }
        // The clamped values live only in memory; the file text is unchanged.
        assertEquals(json, Files.readString(configFile()));
    }

    @Test
    void emptyOrBrokenConfigGivesDefaultsAndStaysUntouched() throws Exception {
        // Only the first, well-formed case keeps budgetTotalMs 5. Empty text, a truncated object
        // and a string where a number belongs all give the default 18.0, dropping the valid 5 as
        // well.
        String[][] cases = {{"{\"budgetTotalMs\": 5}", "5.0"}, {"", "18.0"}, {"{\"budgetTotalMs\": 5,", "18.0"},
                {"{\"budgetTotalMs\": 5, \"maxTemplateEntries\": \"many\"}", "18.0"}};
        for (String[] c : cases) {
            Files.writeString(configFile(), c[0]);
            try (Host host = Host.start(gameDir)) {
                assertEquals(Double.parseDouble(c[1]), MirrorMod.config().budgetTotalMs, c[0]);
            }
            assertEquals(c[0], Files.readString(configFile()));
        }
    }

    @Test
    void templateFlagAndVoidWorldsSurviveRestarts() throws Exception {
        try (Host host = Host.start(gameDir)) {
            ServerPlayer op = host.join("Op", "en_us", true);
            Host.use(op, Items.STONE, new BlockPos(3, 63, 5), Direction.UP);
            host.tick(2);
            host.run(op.createCommandSourceStack(), "voidworld create base");
            host.run(op.createCommandSourceStack(), "mirrormod off");
        }
        try (Host host = Host.start(gameDir)) {
            ServerPlayer op = host.join("Op", "en_us", true);
            host.run(op.createCommandSourceStack(), "mirrormod status");
            // Mirroring off survives the restart, and with it off nothing is queued.
            assertEquals("Mirroring: off | template: 1 blocks | pending block tasks: 0 in 0 chunks"
                    + " | loaded chunks here: 25 | pending explosions: 0 (0 chunks covered)", Host.lastMessage(op));
            host.run(op.createCommandSourceStack(), "voidworld list");
            assertEquals("Void worlds: base", Host.lastMessage(op));
            host.run(op.createCommandSourceStack(), "mirrormod on");
        }
        try (Host host = Host.start(gameDir)) {
            ServerPlayer op = host.join("Op", "en_us", true);
            host.run(op.createCommandSourceStack(), "mirrormod status");
            // After switching on and restarting, the one template block is queued for all 25
            // loaded chunks, source chunk included, and two ticks place it everywhere.
            assertEquals("Mirroring: on | template: 1 blocks | pending block tasks: 25 in 25 chunks"
                    + " | loaded chunks here: 25 | pending explosions: 0 (0 chunks covered)", Host.lastMessage(op));
            host.tick(2);
            for (int cx = -2; cx <= 2; cx++) {
                for (int cz = -2; cz <= 2; cz++) {
                    assertEquals(Blocks.STONE, host.overworld().getBlockState(new BlockPos(cx * 16 + 3, 64, cz * 16 + 5)).getBlock());
                }
            }
        }
    }
}
