// Stand-in for Minecraft's IntTag (the game is not rebuilt): equal by content.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements Tag {
    @Override
    public byte getId() {
        return 3;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(value);
    }
}
