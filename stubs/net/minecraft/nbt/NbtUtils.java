// Stand-in for Minecraft's NbtUtils (the game is not rebuilt): a block state as {Name, Properties}.
package net.minecraft.nbt;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Turns a block state into a compound of its block id and property values, and back. Reading
 * starts from the block's default state and applies each declared property in turn.
 */
public final class NbtUtils {
    private NbtUtils() {
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getBlock().getProperties().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (Property<?> property : state.getBlock().getProperties()) {
                properties.putString(property.getName(), state.getValue(property).toString());
            }
            tag.put("Properties", properties);
        }
        return tag;
    }

    /** An unknown block name reads as air, as in the game; unknown property values keep the default. */
    public static BlockState readBlockState(Registry<Block> blocks, CompoundTag tag) {
        Block block = blocks.getValue(Identifier.tryParse(tag.getStringOr("Name", "")));
        if (block == null) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState state = block.defaultBlockState();
        CompoundTag properties = tag.getCompoundOrEmpty("Properties");
        for (Property<?> property : block.getProperties()) {
            state = withValue(state, property, properties.getStringOr(property.getName(), ""));
        }
        return state;
    }

    /**
     * The type parameter ties the parsed value to its property so setValue accepts it.
     */
    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String text) {
        return property.getValue(text).map(value -> state.setValue(property, value)).orElse(state);
    }
}
