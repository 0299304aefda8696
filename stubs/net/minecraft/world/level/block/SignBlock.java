// Stand-in for Minecraft's SignBlock (the game is not rebuilt): a block with a SignBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.entity.SignBlockEntity;

public class SignBlock extends Block {
    public SignBlock() {
        super(SignBlockEntity::new);
    }
}
