// Stand-in for Minecraft's BlockState (the game is not rebuilt): canonical, one instance per block
// and property values, so states compare with == as in the game.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * isAir, liquid and canBeReplaced test fixed blocks here (only air, and water or lava), where
 * Minecraft reads per-block flags that also cover cave air, short grass and the like.
 */
public final class BlockState {
    private final Block block;
    private final List<Object> values;

    public BlockState(Block block, List<Object> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public boolean liquid() {
        return block == Blocks.WATER || block == Blocks.LAVA;
    }

    public boolean canBeReplaced() {
        return isAir() || liquid();
    }

    public boolean hasBlockEntity() {
        return block.hasBlockEntity();
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        return (T) values.get(indexOf(property));
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        List<Object> changed = new ArrayList<>(values);
        changed.set(indexOf(property), value);
        return block.stateOf(changed);
    }

    private int indexOf(Property<?> property) {
        int index = block.getProperties().indexOf(property);
        if (index < 0) {
            throw new IllegalArgumentException(this + " has no property " + property.getName());
        }
        return index;
    }

    @Override
    public String toString() {
        return BuiltInRegistries.BLOCK.getKey(block) + (values.isEmpty() ? "" : values.toString());
    }
}
