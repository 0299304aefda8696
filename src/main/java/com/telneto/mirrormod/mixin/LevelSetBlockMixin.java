package com.telneto.mirrormod.mixin;

import com.telneto.mirrormod.MirrorMod;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class LevelSetBlockMixin {
    /**
     * Hands every block change the world makes on its own (pistons, growth, other mods) to
     * MirrorMod while mirrorAllBlockUpdates is on. Changes made by players, and the mod's own
     * writes, are filtered out there.
     */
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("RETURN"))
    private void mirrormod$blockChanged(BlockPos pos, BlockState state, int flags, int recursionLeft,
                                        CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ() && (Object) this instanceof ServerLevel level && MirrorMod.isBlockUpdateHookEnabled()) {
            MirrorMod.mirrorExternalBlockChange(level, pos, state);
        }
    }
}
