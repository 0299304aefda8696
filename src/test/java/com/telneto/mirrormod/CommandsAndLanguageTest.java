/*
 * Exercises the mirrormod commands and the language of their replies. One test walks an operator
 * through status, off, on, the debug toggle and clear, reading each reply through
 * Host.lastMessage, and checks that a non-operator is refused. The other tests check how ModLang
 * picks a language per player or command source, how it falls back when a text is missing, and
 * that the bundled Russian texts cover the English ones.
 */
package com.telneto.mirrormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsAndLanguageTest {
    @TempDir
    Path gameDir;

    @Test
    void operatorSwitchesInspectsAndClearsMirroring() throws Exception {
        try (Host host = Host.start(gameDir)) {
            ServerPlayer op = host.join("Op", "en_us", true);
            CommandSourceStack source = op.createCommandSourceStack();
            Host.use(op, Items.STONE, new BlockPos(3, 63, 5), Direction.UP);
            host.tick(2);
            host.run(source, "mirrormod status");
            // The placed stone makes one template block; nothing is pending after two ticks, and
            // 25 loaded chunks is the 5x5 area around the player.
            assertEquals("Mirroring: on | template: 1 blocks | pending block tasks: 0 in 0 chunks"
                    + " | loaded chunks here: 25 | pending explosions: 0 (0 chunks covered)", Host.lastMessage(op));

            host.run(source, "mirrormod off");
            assertEquals("Mirroring disabled", Host.lastMessage(op));
            // With mirroring off, a stone placed at (9, 64, 9) should not reach (25, 64, 25) in
            // chunk (1, 1), and the template stays at one block.
            Host.use(op, Items.STONE, new BlockPos(9, 63, 9), Direction.UP);
            host.tick(2);
            assertEquals(Blocks.AIR, host.overworld().getBlockState(new BlockPos(25, 64, 25)).getBlock());
            host.run(source, "mirrormod status");
            assertStarts("Mirroring: off | template: 1 blocks", op);

            host.run(source, "mirrormod on");
            assertEquals("Mirroring enabled", Host.lastMessage(op));
            host.run(source, "mirrormod debug");
            assertEquals("Debug logging enabled", Host.lastMessage(op));
            host.run(source, "mirrormod debug");
            assertEquals("Debug logging disabled", Host.lastMessage(op));
            host.run(source, "mirrormod clear");
            assertEquals("Template cleared (1 blocks removed)", Host.lastMessage(op));
            host.run(source, "mirrormod status");
            assertStarts("Mirroring: on | template: 0 blocks", op);

            ServerPlayer guest = host.join("Guest", "en_us", false);
            // The refused command throws instead of replying; the status that follows shows
            // mirroring was not switched off.
            assertThrows(CommandSyntaxException.class, () -> host.run(guest.createCommandSourceStack(), "mirrormod off"));
            host.run(source, "mirrormod status");
            assertStarts("Mirroring: on", op);
        }
    }

    @Test
    void russianPlayerGetsRussianFeedback() throws Exception {
        try (Host host = Host.start(gameDir)) {
            ServerPlayer ivan = host.join("Ivan", "ru_RU", true);
            host.run(ivan.createCommandSourceStack(), "mirrormod off");
            assertEquals("Зеркалирование выключено", Host.lastMessage(ivan));
            host.run(ivan.createCommandSourceStack(), "mirrormod status");
            assertStarts("Зеркалирование: выкл | шаблон: 0 блоков", ivan);
        }
    }

    @Test
    void languageIsRussianOnlyForRuCodes() {
        for (String code : new String[] {"ru_ru", " RU_ua", "ru"}) {
            // The test expects ru_ru for "ru_ru", " RU_ua" and "ru", so case, a leading space and
            // the region part do not matter; every other code, empty and null included, gives
            // en_us.
            assertEquals("ru_ru", ModLang.languageOf(new ServerPlayer(null, "P", code, false)), code);
        }
        for (String code : new String[] {"en_gb", "de_de", "", null}) {
            assertEquals("en_us", ModLang.languageOf(new ServerPlayer(null, "P", code, false)), code);
        }
        // A null player, and a command source built with null fields, also fall back to English.
        assertEquals("en_us", ModLang.languageOf((ServerPlayer) null));
        assertEquals("en_us", ModLang.languageOf(new CommandSourceStack(null, null, null, 4)));
    }

    @Test
    void lookupFallsBackToEnglishThenToTheKey() {
        String key = "mirrormod.command.mirror.on";
        assertEquals("Зеркалирование включено", ModLang.raw("ru_ru", key));
        assertEquals("Mirroring enabled", ModLang.raw("en_us", key));
        // Unlike languageOf, raw is expected to match "ru_ru" exactly, so "ru_RU" falls back to
        // the English text.
        assertEquals("Mirroring enabled", ModLang.raw("ru_RU", key));
        assertEquals("mirrormod.no.such", ModLang.raw("ru_ru", "mirrormod.no.such"));
    }

    @Test
    void everyEnglishMessageHasARussianTextWithTheSamePlaceholders() throws Exception {
        JsonObject english;
        try (InputStreamReader reader = new InputStreamReader(
                getClass().getResourceAsStream("/assets/mirrormod/lang/en_us.json"), StandardCharsets.UTF_8)) {
            english = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (String key : english.keySet()) {
            String ru = ModLang.raw("ru_ru", key);
            // An equal text would mean a key left untranslated.
            assertNotEquals(ModLang.raw("en_us", key), ru, key);
            // The limit -1 keeps trailing empty pieces, so a placeholder at the end still counts:
            // "a %s" splits into two pieces and "a" into one.
            assertEquals(ModLang.raw("en_us", key).split("%s", -1).length, ru.split("%s", -1).length, key);
        }
    }

    private static void assertStarts(String prefix, ServerPlayer player) {
        assertTrue(Host.lastMessage(player).startsWith(prefix), Host.lastMessage(player));
    }
}
