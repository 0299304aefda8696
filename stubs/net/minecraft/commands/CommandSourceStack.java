// Stand-in for Minecraft's CommandSourceStack (the game is not rebuilt): the console or a player
// running a command. The console prints its feedback; a player keeps it in its messages.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final ServerPlayer player;
    private final int permissions;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, ServerPlayer player, int permissions) {
        this.server = server;
        this.level = level;
        this.player = player;
        this.permissions = permissions;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public int permissions() {
        return permissions;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        send(message.get());
    }

    public void sendFailure(Component message) {
        send(message);
    }

    private void send(Component message) {
        if (player == null) {
            System.out.println(message.getString());
        } else {
            player.sendSystemMessage(message);
        }
    }
}
