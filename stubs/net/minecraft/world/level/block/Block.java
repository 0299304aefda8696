// Stand-in for Minecraft's Block (the game is not rebuilt): its properties, its canonical states,
// the block entity it carries, and its drops (its own item).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Drops here are one of the item registered under the block's id, or none, where Minecraft rolls
 * loot tables; states are made lazily on request instead of all being built up front.
 */
public class Block {
    private final List<Property<?>> properties;
    private final Function<BlockPos, BlockEntity> blockEntity;
    private final Map<List<Object>, BlockState> states = new HashMap<>();

    public Block(Property<?>... properties) {
        this(null, properties);
    }

    public Block(Function<BlockPos, BlockEntity> blockEntity, Property<?>... properties) {
        this.properties = List.of(properties);
        this.blockEntity = blockEntity;
    }

    public List<Property<?>> getProperties() {
        return properties;
    }

    public BlockState defaultBlockState() {
        List<Object> values = new ArrayList<>();
        properties.forEach(property -> values.add(property.getPossibleValues().get(0)));
        return stateOf(values);
    }

    public synchronized BlockState stateOf(List<Object> values) {
        return states.computeIfAbsent(List.copyOf(values), key -> new BlockState(this, key));
    }

    public boolean hasBlockEntity() {
        return blockEntity != null;
    }

    public BlockEntity newBlockEntity(BlockPos pos) {
        return blockEntity == null ? null : blockEntity.apply(pos);
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        Item item = BuiltInRegistries.ITEM.getValue(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        return item == null ? List.of() : List.of(new ItemStack(item));
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (!stack.isEmpty()) {
            level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
        }
    }
}
