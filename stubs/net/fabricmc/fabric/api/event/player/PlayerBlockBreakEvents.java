// Stand-in for Fabric API's PlayerBlockBreakEvents (not served by any registry): BEFORE is fired
// before a player breaks a block; any false cancels the break.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class PlayerBlockBreakEvents {
    public static final Event<Before> BEFORE = new Event<>(listeners -> (world, player, pos, state, blockEntity) ->
            listeners.stream().allMatch(listener -> listener.beforeBlockBreak(world, player, pos, state, blockEntity)));

    private PlayerBlockBreakEvents() {
    }

    @FunctionalInterface
    public interface Before {
        boolean beforeBlockBreak(Level world, ServerPlayer player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }
}
