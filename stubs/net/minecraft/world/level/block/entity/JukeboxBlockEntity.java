// Stand-in for Minecraft's JukeboxBlockEntity (the game is not rebuilt): one slot for the disc,
// saved as RecordItem.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class JukeboxBlockEntity extends BlockEntity implements Container {
    private ItemStack item = ItemStack.EMPTY;

    public JukeboxBlockEntity(BlockPos pos) {
        super("jukebox", pos);
    }

    @Override
    public ItemStack getItem(int slot) {
        return item;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        item = stack;
    }

    @Override
    public void clearContent() {
        item = ItemStack.EMPTY;
    }

    /** In the game this starts the song for nearby clients; no client hears it here. */
    public void onSongChanged() {
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        if (!item.isEmpty()) {
            ItemStack.CODEC.encodeStart(NbtOps.INSTANCE, item).resultOrPartial(error -> { })
                    .ifPresent(encoded -> tag.put("RecordItem", encoded));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag) {
        item = ItemStack.CODEC.parse(NbtOps.INSTANCE, tag.getCompoundOrEmpty("RecordItem"))
                .resultOrPartial(error -> { }).orElse(ItemStack.EMPTY);
    }
}
