// Stand-in for Minecraft's BlockEntity (the game is not rebuilt): extra data of one block cell,
// saved to and loaded from NBT.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.storage.TagValueInput;

public abstract class BlockEntity {
    private final String id;
    private final BlockPos pos;

    protected BlockEntity(String id, BlockPos pos) {
        this.id = id;
        this.pos = pos.immutable();
    }

    public CompoundTag saveWithFullMetadata(RegistryAccess registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", "minecraft:" + id);
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        saveAdditional(tag);
        return tag;
    }

    public void loadWithComponents(TagValueInput input) {
        loadAdditional(input.tag());
    }

    protected void saveAdditional(CompoundTag tag) {
    }

    protected void loadAdditional(CompoundTag tag) {
    }

    /** In the game this marks the chunk for saving; chunks are not saved here. */
    public void setChanged() {
    }
}
