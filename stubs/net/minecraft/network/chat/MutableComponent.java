// Stand-in for Minecraft's MutableComponent (the game is not rebuilt): a literal, or a translatable
// key whose fallback is filled with its arguments (%s, %1$s) when rendered; no client renders here.
package net.minecraft.network.chat;

import java.util.IllegalFormatException;
import java.util.Locale;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private ChatFormatting style;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting style) {
        this.style = style;
        return this;
    }

    @Override
    public String getString() {
        if (key == null) {
            return text;
        }
        Object[] rendered = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            rendered[i] = args[i] instanceof Component component ? component.getString() : String.valueOf(args[i]);
        }
        try {
            return String.format(Locale.ROOT, text, rendered);
        } catch (IllegalFormatException exception) {
            return text;
        }
    }

    @Override
    public String toString() {
        return getString();
    }
}
