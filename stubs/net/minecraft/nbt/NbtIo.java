// Stand-in for Minecraft's NbtIo (the game is not rebuilt): a compound tag in a binary file, read
// back with every tag's type.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class NbtIo {
    private NbtIo() {
    }

    /**
     * Writes only the compound's payload, without the leading type byte and empty root name the
     * game writes, so these files and the game's are not interchangeable.
     */
    public static void write(CompoundTag tag, Path path) throws IOException {
        Files.createDirectories(path.getParent());
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
            tag.write(output);
        }
    }

    public static CompoundTag read(Path path) throws IOException {
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            return (CompoundTag) readPayload((byte) 10, input);
        }
    }

    private static Tag readPayload(byte id, DataInput input) throws IOException {
        switch (id) {
            case 1: return new ByteTag(input.readByte());
            case 3: return new IntTag(input.readInt());
            case 5: return new FloatTag(input.readFloat());
            case 6: return new DoubleTag(input.readDouble());
            case 8: return new StringTag(input.readUTF());
            case 9: {
                byte elementId = input.readByte();
                ListTag list = new ListTag();
                for (int i = input.readInt(); i > 0; i--) {
                    list.add(readPayload(elementId, input));
                }
                return list;
            }
            case 10: {
                CompoundTag compound = new CompoundTag();
                for (byte tagId = input.readByte(); tagId != 0; tagId = input.readByte()) {
                    String key = input.readUTF();
                    compound.put(key, readPayload(tagId, input));
                }
                return compound;
            }
            // Short, long and array tag types, which the game reads, fail here.
            default: throw new IOException("Unknown tag type " + id);
        }
    }
}
