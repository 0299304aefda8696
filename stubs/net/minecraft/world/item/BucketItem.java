// Stand-in for Minecraft's BucketItem (the game is not rebuilt): a bucket holding a fluid block.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BucketItem extends Item {
    private final Block content;

    public BucketItem(Block content) {
        this.content = content;
    }

    public Block getContent() {
        return content;
    }
}
