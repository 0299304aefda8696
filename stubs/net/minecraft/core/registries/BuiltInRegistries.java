// Stand-in for Minecraft's BuiltInRegistries (the game is not rebuilt): blocks and items by id,
// filled by Blocks and Items.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>();
    public static final Registry<Item> ITEM = new Registry<>();

    private BuiltInRegistries() {
    }
}
