// Stand-in for Minecraft's CompoundTag (the game is not rebuilt): named tags, equal by content.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    /** Passes a compound tag through unchanged; anything else fails to decode. */
    public static final Codec<CompoundTag> CODEC = new Codec<>(tag -> tag, input -> (CompoundTag) input);

    final Map<String, Tag> tags = new LinkedHashMap<>();

    public void put(String key, Tag tag) {
        tags.put(key, tag);
    }

    public void putString(String key, String value) {
        put(key, new StringTag(value));
    }

    public void putInt(String key, int value) {
        put(key, new IntTag(value));
    }

    public void putBoolean(String key, boolean value) {
        put(key, new ByteTag((byte) (value ? 1 : 0)));
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public String getStringOr(String key, String fallback) {
        return tags.get(key) instanceof StringTag tag ? tag.value() : fallback;
    }

    /**
     * Only an IntTag counts here, and only a ByteTag in getBooleanOr; the game's CompoundTag also
     * reads any other numeric tag under the key instead of giving the fallback.
     */
    public int getIntOr(String key, int fallback) {
        return tags.get(key) instanceof IntTag tag ? tag.value() : fallback;
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return tags.get(key) instanceof ByteTag tag ? tag.value() != 0 : fallback;
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag getListOrEmpty(String key) {
        return tags.get(key) instanceof ListTag tag ? tag : new ListTag();
    }

    @Override
    public byte getId() {
        return 10;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.put(key, tag.copy()));
        return copy;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            output.writeByte(entry.getValue().getId());
            output.writeUTF(entry.getKey());
            entry.getValue().write(output);
        }
        output.writeByte(0);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
