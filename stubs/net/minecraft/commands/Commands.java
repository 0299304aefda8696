// Stand-in for Minecraft's Commands (the game is not rebuilt): builders and the operator check.
package net.minecraft.commands;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;

public final class Commands {
    public static final PermissionCheck LEVEL_GAMEMASTERS = new PermissionCheck(2);

    private Commands() {
    }

    public static ArgumentBuilder<CommandSourceStack> literal(String name) {
        return new ArgumentBuilder<>(name, true);
    }

    public static ArgumentBuilder<CommandSourceStack> argument(String name, StringArgumentType type) {
        return new ArgumentBuilder<>(name, false);
    }

    /** Passes for a source whose permission level is at least the check's. */
    public record PermissionCheck(int level) {
        public boolean check(int permissions) {
            return permissions >= level;
        }
    }

    public enum CommandSelection {
        DEDICATED
    }
}
