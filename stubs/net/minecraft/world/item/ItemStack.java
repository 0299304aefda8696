// Stand-in for Minecraft's ItemStack (the game is not rebuilt): an item and a count; its codec
// writes and reads {id, count}.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

/**
 * Immutable here and without data components, so its codec keeps only id and count, and matches
 * compares just the item and the count, where Minecraft's stacks change count and compare
 * components too.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    public static final Codec<ItemStack> CODEC = new Codec<>(stack -> {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", stack.item.toString());
        tag.putInt("count", stack.count);
        return tag;
    }, input -> {
        CompoundTag tag = (CompoundTag) input;
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(tag.getStringOr("id", "")));
        if (item == null) {
            throw new IllegalArgumentException("Unknown item " + tag.getStringOr("id", ""));
        }
        return new ItemStack(item, tag.getIntOr("count", 1));
    });

    private final Item item;
    private final int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return item;
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    public static boolean matches(ItemStack first, ItemStack second) {
        return first.item == second.item && first.count == second.count;
    }

    @Override
    public String toString() {
        return count + " " + item;
    }
}
