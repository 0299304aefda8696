// Stand-in for Minecraft's NBT Tag (the game is not rebuilt): a typed value, written in binary.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte getId();

    Tag copy();

    void write(DataOutput output) throws IOException;
}
