package com.telneto.mirrormod;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Boots the host stand-in as the start does (the loader's part, then a server in a game folder)
 * and drives it: ticks, players, their actions and commands. Closing stops the server, which
 * saves the state and clears the mod's static data for the next test.
 */
final class Host implements AutoCloseable {
    final MinecraftServer server;

    private Host(MinecraftServer server) {
        this.server = server;
    }

    static Host start(Path gameDir) throws Exception {
        FabricLoader.getInstance().launch(gameDir);
        MinecraftServer server = new MinecraftServer(gameDir);
        server.start();
        return new Host(server);
    }

    ServerLevel overworld() {
        return server.overworld();
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }

    ServerPlayer join(String name, String language, boolean operator) {
        return server.addPlayer(name, language, operator);
    }

    /** The player uses the item on the face of the clicked cell. */
    static void use(ServerPlayer player, Item item, BlockPos clicked, Direction face) {
        player.setItemInHand(InteractionHand.MAIN_HAND, item == null ? ItemStack.EMPTY : new ItemStack(item));
        player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(clicked, face));
    }

    /** Runs the check at the cell's local position in each of the 24 other chunks of the 5x5 spawn area. */
    static void eachMirror(BlockPos cell, Consumer<BlockPos> check) {
        for (int cx = -2; cx <= 2; cx++) {
            for (int cz = -2; cz <= 2; cz++) {
                if (cx != 0 || cz != 0) {
                    check.accept(cell.offset(cx * 16, 0, cz * 16));
                }
            }
        }
    }

    int run(CommandSourceStack source, String command) throws CommandSyntaxException {
        return server.getDispatcher().execute(command, source);
    }

    /** The last message the player received, as text. */
    static String lastMessage(ServerPlayer player) {
        return player.getMessages().get(player.getMessages().size() - 1).getString();
    }

    @Override
    public void close() {
        server.stop();
    }
}
