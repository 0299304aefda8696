// Stand-in for Fabric API's UseBlockCallback (not served by any registry): fired before a player
// uses an item on a block; the first result other than PASS stops the use.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

@FunctionalInterface
public interface UseBlockCallback {
    Event<UseBlockCallback> EVENT = new Event<>(listeners -> (player, world, hand, hitResult) -> {
        for (UseBlockCallback listener : listeners) {
            InteractionResult result = listener.interact(player, world, hand, hitResult);
            if (result != InteractionResult.PASS) {
                return result;
            }
        }
        return InteractionResult.PASS;
    });

    InteractionResult interact(ServerPlayer player, Level world, InteractionHand hand, BlockHitResult hitResult);
}
