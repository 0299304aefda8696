// Stand-in for Minecraft's SignBlockEntity (the game is not rebuilt): four lines on each side,
// kept in its NBT as front_text and back_text.
package net.minecraft.world.level.block.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Keeps plain strings, four per side, and saves only the messages, while Minecraft's sign text
 * also holds colour, glow and waxing and stores each line as a text component.
 */
public class SignBlockEntity extends BlockEntity {
    private final String[] front = {"", "", "", ""};
    private final String[] back = {"", "", "", ""};

    public SignBlockEntity(BlockPos pos) {
        super("sign", pos);
    }

    /** What the game's sign editor does with the lines a player typed. */
    public void updateSignText(ServerPlayer player, boolean frontText, List<String> lines) {
        String[] side = frontText ? front : back;
        for (int i = 0; i < side.length; i++) {
            side[i] = i < lines.size() ? lines.get(i) : "";
        }
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        tag.put("front_text", writeSide(front));
        tag.put("back_text", writeSide(back));
    }

    @Override
    protected void loadAdditional(CompoundTag tag) {
        readSide(tag.getCompoundOrEmpty("front_text"), front);
        readSide(tag.getCompoundOrEmpty("back_text"), back);
    }

    private static CompoundTag writeSide(String[] side) {
        ListTag messages = new ListTag();
        for (String line : side) {
            messages.add(new StringTag(line));
        }
        CompoundTag tag = new CompoundTag();
        tag.put("messages", messages);
        return tag;
    }

    private static void readSide(CompoundTag tag, String[] side) {
        ListTag messages = tag.getListOrEmpty("messages");
        for (int i = 0; i < side.length; i++) {
            side[i] = i < messages.size() && messages.get(i) instanceof StringTag line ? line.value() : "";
        }
    }
}
