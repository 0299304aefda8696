// Stand-in for Minecraft's ByteTag (the game is not rebuilt): equal by content.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements Tag {
    @Override
    public byte getId() {
        return 1;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(value);
    }
}
