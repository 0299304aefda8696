// Stand-in for Minecraft's ItemEntity (the game is not rebuilt): a dropped stack, saved as Item.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Saves only its stack under Item; unlike Minecraft's ItemEntity, it keeps no age, pickup delay or
 * health.
 */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityTypes.ITEM, level);
        snapTo(x, y, z, 0.0F, 0.0F);
        this.item = item;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        ItemStack.CODEC.encodeStart(NbtOps.INSTANCE, item).resultOrPartial(error -> { })
                .ifPresent(encoded -> tag.put("Item", encoded));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        item = ItemStack.CODEC.parse(NbtOps.INSTANCE, tag.getCompoundOrEmpty("Item"))
                .resultOrPartial(error -> { }).orElse(ItemStack.EMPTY);
    }
}
