// Stand-in for Minecraft's NbtOps (the game is not rebuilt): codecs here write and read NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }
}
