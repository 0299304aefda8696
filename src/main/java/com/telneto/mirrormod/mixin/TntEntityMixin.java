/*
 * Hooks primed TNT so that, at the start of each explosion and before any of its effects apply,
 * the exploding entity is handed to MirrorMod.onSourceTntExplode.
 */
package com.telneto.mirrormod.mixin;

import com.telneto.mirrormod.MirrorMod;

import net.minecraft.world.entity.item.PrimedTnt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PrimedTnt.class)
public abstract class TntEntityMixin {
    @Inject(method = "explode", at = @At("HEAD"))
    private void mirrormod$sourceExploded(CallbackInfo ci) {
        MirrorMod.onSourceTntExplode((PrimedTnt) (Object) this);
    }
}
